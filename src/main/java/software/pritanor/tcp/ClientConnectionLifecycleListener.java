package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedEvent;

/**
 * Adds the client-only callback for a connection that could not be established.
 */
public interface ClientConnectionLifecycleListener extends ConnectionLifecycleListener {
    void onConnectionFailedEvent(TcpConnectionFailedEvent event);
}
