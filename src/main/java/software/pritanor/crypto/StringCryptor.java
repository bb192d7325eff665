package software.pritanor.crypto;

/**
 * Encrypts text into text and back, so encrypted data can travel wherever text does.
 */
public interface StringCryptor {

    String encrypt(String text);

    /**
     * @throws CryptoException if the text is not the output of {@link #encrypt(String)} under the same password
     */
    String decrypt(String encryptedText);
}
