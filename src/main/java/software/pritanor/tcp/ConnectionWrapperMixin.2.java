package software.pritanor.tcp;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * {@link TcpConnection} wrapper mix-in methods for {@link TcpNioConnectionDecorator} retrieval.
 *
 * @see TcpConnection
 * @see TcpNioConnectionDecorator
 */
public interface ConnectionWrapperMixin {

    /**
     * Try to resolve {@link TcpNioConnectionDecorator} from the {@link TcpConnection} instance.
     *
     * @param connection {@link TcpConnection} instance to resolve
     * @return a {@link TcpNioConnectionDecorator} instance, or null
     */
    @Nullable
    default TcpNioConnectionDecorator findTcpNioConnectionDecorator(TcpConnection connection) {
        // Only interceptor chains are unwrapped. A bare connection yields null, even when it is
        // itself a TcpNioConnectionDecorator.
        if (connection instanceof TcpConnectionInterceptorSupport) {
            TcpConnection con = connection;
            // Follow getTheConnection() through every interceptor layer until the innermost
            // connection that is not an interceptor is reached.
            while (con instanceof TcpConnectionInterceptorSupport) {
                con = ((TcpConnectionInterceptorSupport) con).getTheConnection();
            }

            if (con instanceof TcpNioConnectionDecorator) {
                return (TcpNioConnectionDecorator) con;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Try to resolve {@link TcpNioConnectionDecorator} from the {@link TcpConnection} instance.
     *
     * @param connection {@link TcpConnection} instance to resolve
     * @return {@link TcpNioConnectionDecorator} instance
     * @throws IllegalStateException, if the resolution fails
     */
    @NonNull
    default TcpNioConnectionDecorator findTcpNioConnectionDecoratorOrThrow(TcpConnection connection) {
        TcpNioConnectionDecorator decorator = this.findTcpNioConnectionDecorator(connection);

        // Unlike findTcpNioConnectionDecorator, this turns a missing decorator into an exception,
        // so the result is never null.
        if (decorator == null) {
            throw new IllegalStateException("No TcpNioConnectionDecorator found for " + connection);
        } else {
            return decorator;
        }
    }
}
