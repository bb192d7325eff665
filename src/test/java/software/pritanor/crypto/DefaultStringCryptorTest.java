/*
 * Checks a round trip through one instance, with a non-ASCII character that must survive the UTF-8
 * step. Also checks that decrypt answers with CryptoException to another password, to non-Base64
 * input, to input too short to hold an IV, and to a damaged tag.
 */
package software.pritanor.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DefaultStringCryptorTest {

    private final StringCryptor cryptor = DefaultStringCryptor.builder().encryptionPassword("password").build();

    @Test
    void decryptGivesBackWhatEncryptMadeAndEachEncryptionDiffers() {
        String encrypted = cryptor.encrypt("{\"text\":\"héllo\"}");

        assertEquals("{\"text\":\"héllo\"}", cryptor.decrypt(encrypted));
        // The random IV makes two encryptions of the same text differ.
        assertNotEquals(encrypted, cryptor.encrypt("{\"text\":\"héllo\"}"));
    }

    @Test
    void anotherPasswordOrTextItDidNotMakeThrowsCryptoException() {
        StringCryptor other = DefaultStringCryptor.builder().encryptionPassword("other").build();
        String encrypted = cryptor.encrypt("text");

        assertThrows(CryptoException.class, () -> other.decrypt(encrypted));
        assertThrows(CryptoException.class, () -> cryptor.decrypt("not base64!"));
        assertThrows(CryptoException.class, () -> cryptor.decrypt("AAAA"));
        // Replacing the last four Base64 characters changes the final tag bytes, so the tag check
        // fails.
        assertThrows(CryptoException.class, () -> cryptor.decrypt(encrypted.substring(0, encrypted.length() - 4) + "AAAA"));
    }
}
