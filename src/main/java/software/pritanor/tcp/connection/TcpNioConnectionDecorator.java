/*
 * Extends Spring Integration's NIO TCP connection so it logs through CoreConnectionLogger, reports
 * whether a send is in progress and can be timed out by outside code. The connect line is written
 * while the object is being constructed. The close line is written at most once per instance.
 */
package software.pritanor.tcp.connection;

import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpNioConnection;
import org.springframework.messaging.Message;

import software.pritanor.tcp.connection.interceptor.CoreConnectionLogger;

public class TcpNioConnectionDecorator extends TcpNioConnection {

    private static final Logger log = LoggerFactory.getLogger(TcpNioConnectionDecorator.class);

    /**
     * Set on the first close so that later close calls do not log a second close line.
     */
    private final AtomicBoolean closeLogged = new AtomicBoolean();

    private final AtomicBoolean sending = new AtomicBoolean(Boolean.FALSE);

    public TcpNioConnectionDecorator(SocketChannel socketChannel, boolean server, boolean lookupHost,
                                     ApplicationEventPublisher applicationEventPublisher, String connectionFactoryName) {

        super(socketChannel, server, lookupHost, applicationEventPublisher, connectionFactoryName);
        CoreConnectionLogger.logConnect(getConnectionId());
    }

    @Override
    public void close() {
        super.close();
        // getAndSet returns the old value, so only the call that flips false to true logs.
        if (!this.closeLogged.getAndSet(true)) {
            CoreConnectionLogger.logClose(getConnectionId());
        }
    }

    @Override
    public void send(Message<?> message) {
        // The flag is cleared in finally, so a send that throws does not leave isSending stuck at
        // true.
        this.sending.set(Boolean.TRUE);
        try {
            super.send(message);
        } finally {
            this.sending.set(Boolean.FALSE);
        }
    }

    public boolean isSending() {
        return this.sending.get();
    }


    /**
     * Publishes an exception event and passes the same SocketTimeoutException to the listener
     * before closing, so both see the timeout as the cause.
     */
    public void timeout() {
        log.warn("Timing out connection '{}'", getConnectionId());
        Exception exception = new SocketTimeoutException("Timing out connection");
        publishConnectionExceptionEvent(exception);
        sendExceptionToListener(exception);
        closeConnection(true);
    }
}
