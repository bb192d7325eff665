/*
 * Interceptor factory whose getInterceptor returns a new ErrorLoggingInterceptor on every call,
 * each sharing the publisher given at construction. Lombok generates that constructor and rejects
 * a null publisher.
 */
package software.pritanor.tcp.connection.interceptor;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@AllArgsConstructor
public class ErrorLoggingInterceptorFactory implements TcpConnectionInterceptorFactory {

    @NonNull
    private final ApplicationEventPublisher eventPublisher;

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        return new ErrorLoggingInterceptor(eventPublisher);
    }
}
