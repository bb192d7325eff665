package software.pritanor.tcp.server;

/**
 * Listener of connection closure.
 * <p>
 * Implement this interface and send the implementation using in {@link TcpServerConfig}.
 *
 */
public interface ConnectionCloseListener {

    /**
     * Fired when a connection is closed.
     *
     * @param connectionId
     *         ID of connection that was closed
     */
    void onTcpConnectionClose(String connectionId);
}
