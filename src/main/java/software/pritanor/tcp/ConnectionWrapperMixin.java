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
     * Returns the TcpNioConnectionDecorator at the bottom of an interceptor chain, or null. A
     * connection not wrapped by any interceptor is never examined and always gives null.
     * Try to resolve {@link TcpNioConnectionDecorator} from the {@link TcpConnection} instance.
     *
     * @param connection {@link TcpConnection} instance to resolve
     * @return a {@link TcpNioConnectionDecorator} instance, or null
     */
    @Nullable
    default TcpNioConnectionDecorator findTcpNioConnectionDecorator(TcpConnection connection) {
        if (connection instanceof TcpConnectionInterceptorSupport) {
            TcpConnection currentConnection = connection;

            // Unwrap the interceptor chain down to the underlying connection
            while (currentConnection instanceof TcpConnectionInterceptorSupport) {
                currentConnection = ((TcpConnectionInterceptorSupport) currentConnection).getTheConnection();
            }

            // The innermost connection may be another type; that also gives null.
            if (currentConnection instanceof TcpNioConnectionDecorator) {
                return (TcpNioConnectionDecorator) currentConnection;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup, but throws IllegalStateException instead of returning null.
     * Try to resolve {@link TcpNioConnectionDecorator} from the {@link TcpConnection} instance.
     *
     * @param connection {@link TcpConnection} instance to resolve
     * @return {@link TcpNioConnectionDecorator} instance
     * @throws IllegalStateException, if the resolution fails
     */
    @NonNull
    default TcpNioConnectionDecorator findTcpNioConnectionDecoratorOrThrow(TcpConnection connection) {
        TcpNioConnectionDecorator connectionDecorator = findTcpNioConnectionDecorator(connection);
        if (connectionDecorator == null) {
            throw new IllegalStateException("No TcpNioConnectionDecorator found for " + connection);
        }
        return connectionDecorator;
    }
}
