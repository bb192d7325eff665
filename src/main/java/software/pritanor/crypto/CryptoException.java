package software.pritanor.crypto;

/**
 * Unchecked exception thrown when text cannot be encrypted or decrypted.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
