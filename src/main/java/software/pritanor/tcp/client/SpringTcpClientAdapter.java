package software.pritanor.tcp.client;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.JsonObject;

/**
 * Spring adapter that provides communication functionality
 * for TCP client.
 */
@Builder
@Slf4j
final class SpringTcpClientAdapter {

    /**
     * Stays null until set through the package setter; until then every received message is logged
     * and dropped.
     */
    @Setter(value = AccessLevel.PACKAGE)
    @Nullable
    private Consumer<JsonObject> receiveListener;

    /**
     * Adapter that receives messages from the TCP server.
     */
    @NonNull
    private TcpReceivingChannelAdapter receivingChannelAdapter;

    /**
     * Handler that sends messages to the TCP server.
     */
    @NonNull
    private TcpSendingMessageHandler sendingMessageHandler;

    /**
     * Id of the connection used for sending.
     */
    private volatile String connectionId;

    /**
     * Starts TCP communication, that allows receiving and sending messages.
     */
    void start() {
        receivingChannelAdapter.start();
        sendingMessageHandler.start();
    }

    /**
     * Sends message from TCP client to TCP server.
     */
    boolean send(JsonObject message) {
        String conId = connectionId; // read the volatile field only once
        log.debug("Sending via connection '{}'", conId);
        // The ID is null until setConnectionId is called, so sends made before that return false
        // without touching the handler.
        if (Objects.isNull(conId)) {
            log.warn("Cannot send message, missing connection ID");
            return false;
        }

        // Any exception from the handler is logged and turned into false, so callers never see it
        // thrown.
        try {
            sendingMessageHandler.handleMessage(
                    MessageBuilder.withPayload(message)
                            .setHeader(IpHeaders.CONNECTION_ID, conId)
                            .build()
            );
            return true;
        } catch (Exception e) {
            log.warn("Failed to send message", e);
        }
        return false;
    }

    /**
     * Receives message from TCP server.
     */
    boolean receive(Message<?> message) {
        if (Objects.nonNull(receiveListener)) {
            // Payloads other than JsonObject never reach the listener and the method returns
            // false.
            if (message.getPayload() instanceof JsonObject) {
                receiveListener.accept((JsonObject) message.getPayload());
                return true;
            } else {
                log.debug(
                        "Received a message with invalid payload '{}'",
                        message.getPayload()
                                .getClass()
                );
            }
        } else {
            log.debug("Receive listener not set");
        }

        return false;
    }

    /**
     * Setter for connection id of tcp server.
     */
    public void setConnectionId(String connectionId) {
        log.debug("Setting connection ID '{}'", connectionId);
        this.connectionId = connectionId;
    }

    /**
     * Closes TCP communication, that allows receiving and sending messages.
     */
    public void close() {
        // The connection ID is left as is, so a later send still targets the last ID.
        receivingChannelAdapter.stop();
        sendingMessageHandler.stop();
    }
}
