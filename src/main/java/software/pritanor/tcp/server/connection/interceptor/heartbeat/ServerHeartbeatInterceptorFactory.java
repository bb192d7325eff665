/*
 * Produces a fresh heartbeat interceptor for each connection, wired to the shared event publisher
 * so that heartbeat events reach application listeners.
 */
package software.pritanor.tcp.server.connection.interceptor.heartbeat;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ServerHeartbeatInterceptorFactory implements TcpConnectionInterceptorFactory {

    @NonNull
    ApplicationEventPublisher eventPublisher;

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        // Returns a new instance on every call, since each interceptor is tied to one connection.
        return new ServerHeartbeatInterceptor(eventPublisher);
    }
}
