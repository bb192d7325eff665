/*
 * Builds connection decorators over real socket channels, so tests can send and intercept without
 * a running server. One loopback ServerSocketChannel, bound on first use, accepts each new client
 * channel. The client end is wrapped, given a mapper and the caller's serializer, and returned.
 * intercept then stacks an interceptor on such a connection and collects whatever it passes on.
 */
package software.pritanor.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpMessageMapper;
import org.springframework.messaging.Message;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * Real connections for tests, on loopback socket pairs.
 */
public final class Loopback {

    /**
     * Bound once to an ephemeral loopback port and then kept for the life of the JVM; every call
     * shares it.
     */
    private static ServerSocketChannel server;

    private Loopback() {
    }

    /**
     * Port 0 lets the OS pick a free port; the socket closes on return, so nothing holds the port
     * afterwards and it is only likely to stay free.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Synchronized so that two threads cannot both see server as null and bind twice.
     */
    public static synchronized TcpNioConnectionDecorator connection(ApplicationEventPublisher publisher,
                                                                    Serializer<?> serializer) throws IOException {
        if (server == null) {
            server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }
        // The blocking connect completes against the listen backlog before accept is called.
        SocketChannel channel = SocketChannel.open(server.getLocalAddress());
        // Takes the pending connection off the backlog; only the client end is wrapped below.
        server.accept();
        TcpNioConnectionDecorator connection = new TcpNioConnectionDecorator(channel, true, false, publisher, "test");
        // Without a mapper and a serializer, send could not turn a Message into bytes.
        connection.setMapper(new TcpMessageMapper());
        connection.setSerializer(serializer);
        return connection;
    }

    /**
     * Puts the interceptor over the connection; what it passes on lands in {@code received}.
     */
    public static <T extends TcpConnectionInterceptorSupport> T intercept(T interceptor, TcpConnectionSupport connection,
                                                                          List<Message<?>> received) {
        // Sends made through the interceptor go down to this connection.
        interceptor.setTheConnection(connection);
        // The list becomes the interceptor's listener, so anything it passes upward is recorded.
        interceptor.registerListener(received::add);
        return interceptor;
    }
}
