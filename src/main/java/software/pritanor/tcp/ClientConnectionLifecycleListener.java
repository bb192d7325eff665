package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedEvent;

/**
 * Adds the client-only callback for a connection that could not be established.
 * Connection state monitor interface that only allows reaction to states that can be observed by the client connection.
 *
 * @see ServerConnectionLifecycleListener
 */
public interface ClientConnectionLifecycleListener extends ConnectionLifecycleListener {

    /**
     * Notifies that a client connection has failed.
     *
     * @param event event
     */
    void onConnectionFailedEvent(TcpConnectionFailedEvent event);
}
