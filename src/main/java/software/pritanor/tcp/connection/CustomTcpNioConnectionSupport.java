/*
 * Plugs into Spring Integration's NIO TCP layer so that each socket channel gets wrapped in a
 * TcpNioConnectionDecorator rather than a plain TcpNioConnection. All constructor arguments are
 * passed through unchanged.
 */
package software.pritanor.tcp.connection;

import java.nio.channels.SocketChannel;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpNioConnection;
import org.springframework.integration.ip.tcp.connection.TcpNioConnectionSupport;

public class CustomTcpNioConnectionSupport implements TcpNioConnectionSupport {

    @Override
    public TcpNioConnection createNewConnection(SocketChannel socketChannel, boolean server, boolean lookupHost,
                                                ApplicationEventPublisher applicationEventPublisher,
                                                String connectionFactoryName) {
        return new TcpNioConnectionDecorator(socketChannel, server, lookupHost, applicationEventPublisher, connectionFactoryName);
    }
}
