/*
 * Builds and parses access keys of the form payloadKey--ciphertext. The ciphertext is
 * coreId--communicationKey--validationString, encrypted with the payload key. create draws the
 * secrets from a SecureRandom over CHAR_SET and takes a random UUID as the id. createFrom reverses
 * these steps and checks the piece counts.
 */
package software.pritanor.tcp.security;

import java.security.SecureRandom;
import java.util.UUID;

import lombok.ToString;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.pritanor.crypto.CryptoException;
import software.pritanor.crypto.DefaultStringCryptor;
import software.pritanor.crypto.StringCryptor;

@ToString
public class DefaultAccessKeyFactory implements AccessKeyFactory {

    private static final Logger log = LoggerFactory.getLogger(DefaultAccessKeyFactory.class);

    /**
     * Contains no '-' character, so generated parts cannot contain the separator.
     */
    private static final String CHAR_SET =
            "#$%&()*+,./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}";

    /**
     * ValidationStringUtils.removeSuffix cuts strings back to exactly this length, so it must
     * match what create generates.
     */
    public static final int VALIDATION_STRING_LEN = 128; //validationString >= ENCRYPTION_KEY_LEN

    private static final int PAYLOAD_SECRET_LEN = 32;

    private static final int ENCRYPTION_KEY_LEN = 64;

    private static final String SEPARATOR = "--";

    private final SecureRandom secureRandom = new SecureRandom();

    @Override
    public AccessKeyHolder create() {

        String payloadEncryptionKey = generateRandom(PAYLOAD_SECRET_LEN);
        String coreId = UUID.randomUUID().toString();
        String communicationEncryptionKey = generateRandom(ENCRYPTION_KEY_LEN);
        String validationString = generateRandom(VALIDATION_STRING_LEN);

        String innerPart = coreId + SEPARATOR + communicationEncryptionKey + SEPARATOR + validationString;

        StringCryptor stringCryptor = DefaultStringCryptor.builder()
                .encryptionPassword(payloadEncryptionKey)
                .build();

        String encryptedInnerPart = stringCryptor.encrypt(innerPart);

        String rawAccessKey = payloadEncryptionKey + SEPARATOR + encryptedInnerPart;

        return AccessKeyHolder.builder()
                .payloadEncryptionKey(payloadEncryptionKey)
                .coreId(coreId)
                .communicationEncryptionKey(communicationEncryptionKey)
                .validationString(validationString)
                .accessKey(rawAccessKey)
                .build();
    }

    @Override
    public AccessKeyHolder createFrom(String rawAccessKey) throws AccessKeyException {

        rawAccessKey = rawAccessKey.trim();
        // Limit -1 keeps trailing empty pieces. For example, "k--" gives ["k", ""] and passes the
        // count check, while "k--a--b" gives three pieces and is rejected.
        String[] rawAccessKeySplit = rawAccessKey.split(SEPARATOR, -1);
        if (rawAccessKeySplit.length != 2) {
            throw new AccessKeyException("Malformed access key structure");
        }

        StringCryptor stringCryptor = DefaultStringCryptor.builder()
                .encryptionPassword(rawAccessKeySplit[0])
                .build();

        String decryptedInnerPart;
        try {
            // A decryption failure gets the same message as a structural error, and the cause is
            // not attached.
            decryptedInnerPart = stringCryptor.decrypt(rawAccessKeySplit[1]);
        } catch (CryptoException e) {
            throw new AccessKeyException("Malformed access key structure");
        }

        // The default limit drops trailing empty strings. So an inner part ending in "--" yields
        // fewer than three pieces and is rejected.
        String[] decryptedInnerPartSplit = decryptedInnerPart.split(SEPARATOR);
        if (decryptedInnerPartSplit.length != 3) {
            throw new AccessKeyException("Malformed access key structure");
        }

        // accessKey receives the trimmed string, not the argument as passed in.
        return AccessKeyHolder.builder()
                .payloadEncryptionKey(rawAccessKeySplit[0])
                .coreId(decryptedInnerPartSplit[0])
                .communicationEncryptionKey(decryptedInnerPartSplit[1])
                .validationString(decryptedInnerPartSplit[2])
                .accessKey(rawAccessKey)
                .build();
    }

    private String generateRandom(int count) {

        // Draws count characters from CHAR_SET indices 0 to length-1 using the shared
        // SecureRandom.
        return RandomStringUtils.random(
                count, 0, CHAR_SET.length(), false, false, CHAR_SET.toCharArray(), this.secureRandom);
    }
}
