package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;

/**
 * Callbacks for connection events common to both sides; the client and server sub-interfaces add
 * their side-specific events.
 */
public interface ConnectionLifecycleListener {
    void onConnectionOpenEvent(TcpConnectionOpenEvent event);
    void onConnectionCloseEvent(TcpConnectionCloseEvent event);
    void onConnectionExceptionEvent(TcpConnectionExceptionEvent event);
    void onDeserializationExceptionEvent(TcpDeserializationExceptionEvent event);
}
