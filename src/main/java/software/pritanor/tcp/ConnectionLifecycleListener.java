package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;

/**
 * Callbacks for connection events common to both sides; the client and server sub-interfaces add
 * their side-specific events.
 * Common connection state monitor interface that listens to events common for both server and client connection.
 */
public interface ConnectionLifecycleListener {

    /**
     * Notifies that a connection has been opened.
     *
     * @param event event
     */
    void onConnectionOpenEvent(TcpConnectionOpenEvent event);

    /**
     * Notifies that a connection has just been closed.
     *
     * @param event event
     */
    void onConnectionCloseEvent(TcpConnectionCloseEvent event);

    /**
     * Notifies that an exception has occurred on the connection.
     *
     * @param event event
     */
    void onConnectionExceptionEvent(TcpConnectionExceptionEvent event);

    /**
     * Notifies that a deserialization exception has occurred on the connection.
     *
     * @param event event
     */
    void onDeserializationExceptionEvent(TcpDeserializationExceptionEvent event);
}
