package software.pritanor.tcp;

import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedCorrelationEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerListeningEvent;

/**
 * Adds server-side callbacks: listening started, correlation failures, and exceptions raised by
 * the server rather than a connection.
 */
public interface ServerConnectionLifecycleListener extends ConnectionLifecycleListener {
    void onServerListeningEvent(TcpConnectionServerListeningEvent event);
    void onConnectionFailedCorrelationEvent(TcpConnectionFailedCorrelationEvent event);
    void onServerExceptionEvent(TcpConnectionServerExceptionEvent event);
}
