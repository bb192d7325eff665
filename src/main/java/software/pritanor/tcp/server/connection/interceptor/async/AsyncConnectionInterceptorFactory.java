/*
 * Gives each connection its own AsyncConnectionInterceptor, all sharing one event publisher.
 */
package software.pritanor.tcp.server.connection.interceptor.async;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AsyncConnectionInterceptorFactory implements TcpConnectionInterceptorFactory {

    @NonNull
    ApplicationEventPublisher eventPublisher;

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        // Returns a new instance on every call, because each interceptor binds to a single
        // connection and builds its own thread pool when attached.
        return new AsyncConnectionInterceptor(eventPublisher);
    }
}
