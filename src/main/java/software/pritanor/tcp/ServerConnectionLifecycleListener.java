package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedCorrelationEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerListeningEvent;

/**
 * Adds server-side callbacks: listening started, correlation failures, and exceptions raised by
 * the server rather than a connection.
 * Connection state monitor interface that only allows reaction to states that can be observed by the server connection.
 *
 * @see ClientConnectionLifecycleListener
 */
public interface ServerConnectionLifecycleListener extends ConnectionLifecycleListener {

    /**
     * Notifies that a server is listening on a socket and ready to receive connections.
     *
     * @param event event
     */
    void onServerListeningEvent(TcpConnectionServerListeningEvent event);

    /**
     * Notifies that a connection could not be correlated.
     *
     * @param event event
     */
    void onConnectionFailedCorrelationEvent(TcpConnectionFailedCorrelationEvent event);

    /**
     * Notifies that an exception has occurred on the server socket.
     *
     * @param event event
     */
    void onServerExceptionEvent(TcpConnectionServerExceptionEvent event);
}
