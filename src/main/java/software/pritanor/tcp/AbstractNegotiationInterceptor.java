package software.pritanor.tcp;

import lombok.NonNull;

import net.dravevan.common.utils.LogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpNioConnection;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * Base class for TCP negotiation interceptors. Worker clients or server can extend this class and implement any
 * pre-connection setup required for their needs.
 */
public abstract class AbstractNegotiationInterceptor extends TcpConnectionInterceptorSupport {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    @NonNull
    private final TcpSendingMessageHandler tcpSendingMessageHandler;

    protected AbstractNegotiationInterceptor(ApplicationEventPublisher applicationEventPublisher, TcpSendingMessageHandler tcpSendingMessageHandler) {
        super(applicationEventPublisher);
        this.tcpSendingMessageHandler = tcpSendingMessageHandler;
    }

    @Override
    public boolean onMessage(Message<?> message) {
        if (message instanceof ErrorMessage) {
            log.warn("Error message received", ((ErrorMessage) message).getPayload());
            return true;
        } else if (isNegotiationRequired()) {
            /*
             * Negotiation not completed for this connection, everything will be negotiation related payload.
             */
            handleNegotiation(message);
            if (!isNegotiationRequired()) {
                TcpConnectionTimeoutMonitor.getInstance().addConnection(getTcpNioConnection());
            }
            return true;
        } else {
            return super.onMessage(message);
        }
    }

    @Override
    public void send(Message<?> message) {
        if (isNegotiationRequired()) {
            throw new IllegalStateException("Cannot send data because connection is not negotiated");
        } else {
            super.send(message);
        }
    }

    /**
     * Used to send negotiation content
     *
     * @param data content
     * @return {@code true} if data was successfully sent
     */
    public boolean sendNegotiationData(NegotiationData data) {
        log.debug("Sending '{}' connection ID '{}'", data, getConnectionId());
        try {
            super.send(MessageBuilder.withPayload(data).build());
            return true;
        } catch (Exception e) {
            log.warn("Failed to send data during negotiation. '{}'", LogUtils.getExceptionMessageChain(e));
            close();
            return false;
        }
    }

    private void handleNegotiation(Message<?> message) {
        final Object payload = message.getPayload();
        if (payload instanceof NegotiationData) {
            try {
                doHandleNegotiation((NegotiationData) payload);
            } catch (Exception e) {
                log.warn("Failed to handle negotiation data '{}'", LogUtils.getExceptionMessageChain(e));
                close();
            }
        } else {
            log.warn("Closing connection, unrecognized data received during negotiation '{}'", payload);
            close();
        }
    }

    /**
     * @return {@code false} if the negotiation for this connection is completed
     */
    public abstract boolean isNegotiationRequired();

    protected abstract void doHandleNegotiation(NegotiationData data);

    /**
     * Return tick (EPOCH) of last time any data was handled by this specific TCP/IP connection
     *
     * @return time of last received event
     */
    public long getLastRead() {
        return getTcpNioConnection().getLastRead();
    }

    /**
     * Return tick (EPOCH) of last time any data was sent by this specific TCP/IP connection
     *
     * @return time of last sent event
     */
    public long getLastSend() {
        return getTcpNioConnection().getLastSend();
    }

    private TcpNioConnectionDecorator getTcpNioConnection() {
        TcpConnectionSupport theConnection = getTheConnection();
        while (theConnection instanceof TcpConnectionInterceptorSupport) {
            theConnection = ((TcpConnectionInterceptorSupport) theConnection).getTheConnection();
        }
        if (theConnection instanceof TcpNioConnectionDecorator) {
            return (TcpNioConnectionDecorator) theConnection;
        } else {
            throw new IllegalStateException("Connection interceptor not wrapping " + TcpNioConnection.class.getSimpleName());
        }
    }

    @Override
    public void close() {
        super.close();
        tcpSendingMessageHandler.removeDeadConnection(this);
        TcpConnectionTimeoutMonitor.getInstance().removeConnection(getConnectionId());
    }

}
