/*
 * Builds NIO client connections to one host and port, taking both the serializer and the
 * deserializer from one serializer factory, and closes a socket that fails to connect in time. The
 * factory registers itself as its own socket support, so postProcessSocket sees each new socket,
 * hands it to the default support and stores it in a thread-local. buildNewConnection reads that
 * slot when the base class reports a connect timeout, and clears it on every path.
 */
package software.pritanor.tcp.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.DefaultTcpSocketSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpNioClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpSocketSupport;

import software.pritanor.tcp.client.connection.serializer.ClientJsonSerializerFactory;

@Slf4j
public final class CustomTcpNioClientConnectionFactory extends TcpNioClientConnectionFactory implements TcpSocketSupport {

    /**
     * Whatever get() returns is used for both writing and reading, and get() is called anew on
     * each getSerializer and getDeserializer call.
     */
    private final ClientJsonSerializerFactory serializerFactory;
    /**
     * Holds the socket last post-processed on the current thread, and keeps it only for the span
     * of one buildNewConnection call.
     */
    private final ThreadLocal<Socket> threadLocalSocket = new ThreadLocal<>();
    /**
     * Does the actual socket post-processing; this factory only wraps it so it can capture the
     * socket.
     */
    private final TcpSocketSupport tcpSocketSupport = new DefaultTcpSocketSupport();

    public CustomTcpNioClientConnectionFactory(@NonNull String host, int port, @NonNull ClientJsonSerializerFactory serializerFactory) {
        super(host, port);

        this.serializerFactory = serializerFactory;
        // Registering this instance makes the base class call postProcessSocket and
        // postProcessServerSocket here, and postProcessSocket is what fills threadLocalSocket.
        this.setTcpSocketSupport(this);
    }

    @NonNull
    @Override
    public Serializer<?> getSerializer() {
        return this.serializerFactory.get();
    }

    @NonNull
    @Override
    public Deserializer<?> getDeserializer() {
        return this.serializerFactory.get();
    }

    @NonNull
    @Override
    protected TcpConnectionSupport buildNewConnection() {
        logger.info("Connecting to " + this.getHost() + ":" + this.getPort() + ", timeout: " + this.getConnectTimeout().toMillis() + " ms");

        try {
            return super.buildNewConnection();
        } catch (UncheckedIOException e) {

            IOException ioe = e.getCause();

            // Cleanup runs only for a wrapped IOException whose message equals this exact timeout
            // text. Any other failure, or a null cause, is rethrown without touching the socket.
            if (ioe != null && "Not connected after connectTimeout".equals(ioe.getMessage())) {
                // base Spring implementation does not properly close the socket on timeout
                // clean the connection manually
                closeSilently(threadLocalSocket.get());
            }

            // The original exception is rethrown after cleanup, so callers still see the connect
            // failure.
            throw e;
        } finally {
            // The slot is cleared on success and on failure alike, so a reused thread never
            // carries a stale socket into its next connection attempt.
            threadLocalSocket.remove();
        }
    }

    /**
     * Null means no socket was stored on this thread, so there is nothing to close. An IOException
     * from close is swallowed so it cannot replace the exception being rethrown.
     */
    private void closeSilently(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // OK
            }
        }
    }

    /**
     * Checked under lifecycleMonitor, so the factory is marked active and handed to its task
     * executor as a Runnable only once; a second call while it is active does nothing.
     */
    @Override
    public void start() {
        synchronized (this.lifecycleMonitor) {
            if (!this.isActive()) {
                this.setActive(true);
                this.getTaskExecutor().execute(this);
            }
        }
    }

    @Override
    public void postProcessServerSocket(@NonNull ServerSocket serverSocket) {
        tcpSocketSupport.postProcessServerSocket(serverSocket);
    }

    @Override
    public void postProcessSocket(@NonNull Socket socket) {
        tcpSocketSupport.postProcessSocket(socket);

        // temporarily store the current socket instance locally
        threadLocalSocket.set(socket);
    }

    public static CustomTcpNioClientConnectionFactoryBuilder builder() {
        return new CustomTcpNioClientConnectionFactoryBuilder();
    }

    @ToString
    public static class CustomTcpNioClientConnectionFactoryBuilder {
        private String host;
        private int port;
        private ClientJsonSerializerFactory serializerFactory;

        CustomTcpNioClientConnectionFactoryBuilder() {
        }

        public CustomTcpNioClientConnectionFactoryBuilder host(@NonNull final String host) {
            this.host = host;
            return this;
        }

        public CustomTcpNioClientConnectionFactoryBuilder port(final int port) {
            this.port = port;
            return this;
        }

        public CustomTcpNioClientConnectionFactoryBuilder serializerFactory(@NonNull final ClientJsonSerializerFactory serializerFactory) {
            this.serializerFactory = serializerFactory;
            return this;
        }

        /**
         * No field is checked here. A missing host or serializer factory makes the constructor's
         * non-null checks throw, and an unset port stays 0.
         */
        public CustomTcpNioClientConnectionFactory build() {
            return new CustomTcpNioClientConnectionFactory(this.host, this.port, this.serializerFactory);
        }

    }
}
