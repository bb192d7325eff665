package software.pritanor.tcp.server;

/**
 * Checked exception thrown when the server cannot be started.
 */
public class TcpServerException extends Exception {

    public TcpServerException(String message) {
        super(message);
    }

    public TcpServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
