/*
 * Checked exception thrown when an access key string cannot be split or decrypted.
 */
package software.pritanor.tcp.security;

public class AccessKeyException extends Exception {

    public AccessKeyException(String message) {
        super(message);
    }
}
