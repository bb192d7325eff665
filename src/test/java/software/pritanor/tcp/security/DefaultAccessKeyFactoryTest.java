/*
 * Checks that DefaultAccessKeyFactory parses back the access key string of a key it created,
 * rejects malformed strings with AccessKeyException, and keeps every secret out of toString. It
 * also checks that ValidationStringUtils.removeSuffix undoes appendSuffix. One created key per
 * test instance serves as the sample.
 */
package software.pritanor.tcp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import software.pritanor.crypto.DefaultStringCryptor;

class DefaultAccessKeyFactoryTest {

    private final DefaultAccessKeyFactory factory = new DefaultAccessKeyFactory();
    private final AccessKeyHolder created = factory.create();

    @Test
    void createFromGivesBackEveryPartOfACreatedKey() throws AccessKeyException {
        // Leading spaces and a trailing newline are added, so createFrom must strip surrounding
        // whitespace; equality then covers every part of the key.
        AccessKeyHolder parsed = factory.createFrom("  " + created.getAccessKey() + "\n");

        assertEquals(created, parsed);
        assertEquals(DefaultAccessKeyFactory.VALIDATION_STRING_LEN, created.getValidationString().length());
    }

    @Test
    void malformedKeysThrowAccessKeyException() {
        String payloadKey = created.getPayloadEncryptionKey();
        // Encrypts a plaintext holding two "--"-separated parts under the created key's payload
        // key.
        String twoInnerParts = DefaultStringCryptor.builder().encryptionPassword(payloadKey).build().encrypt("id--key");

        // Cases: no separator; a valid key with an extra "--" part; the remainder of the created
        // access key behind another key's payload key; the payload key joined by "--" to the
        // two-part inner text.
        for (String key : new String[] {"no separator", created.getAccessKey() + "--more",
                factory.create().getPayloadEncryptionKey() + created.getAccessKey().substring(payloadKey.length()),
                payloadKey + "--" + twoInnerParts}) {
            // The key is the assertion message, so a failure names the case that was accepted.
            assertThrows(AccessKeyException.class, () -> factory.createFrom(key), key);
        }
    }

    @Test
    void toStringShowsNoSecret() {
        String text = created.toString();

        for (String secret : new String[] {created.getPayloadEncryptionKey(), created.getCommunicationEncryptionKey(),
                created.getValidationString(), created.getAccessKey()}) {
            assertFalse(text.contains(secret));
        }
    }

    @Test
    void removeSuffixGivesBackTheValidationStringThatAppendSuffixExtended() {
        String validationString = created.getValidationString();

        assertEquals(validationString, ValidationStringUtils.removeSuffix(ValidationStringUtils.appendSuffix(validationString)));
    }
}
