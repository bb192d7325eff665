/*
 * Wraps one receiving channel adapter and one sending message handler that share a connection
 * factory. startServer starts both, then blocks for up to 10 seconds on a one-shot latch.
 * SpringTcpServer releases that latch by forwarding the listening event or the server exception
 * event. Inbound messages go from the receiving adapter's output channel to receive, which checks
 * them and passes them to the listener. send wraps a payload in a message with a connection-id
 * header. The latch is never reset, so each instance serves a single start.
 */
package software.pritanor.tcp.server;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.SmartLifecycle;
import org.springframework.integration.context.OrderlyShutdownCapable;
import org.springframework.integration.ip.IpHeaders;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerListeningEvent;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.JsonObject;

@Slf4j
@Builder
class SpringTcpServerAdapter implements OrderlyShutdownCapable, SmartLifecycle {

    /**
     * While null, receive rejects every message.
     */
    @Nullable
    private BiConsumer<JsonObject, String> receiveListener;
    @NonNull
    private final TcpReceivingChannelAdapter receivingChannelAdapter;
    @NonNull
    private final TcpSendingMessageHandler sendingMessageHandler;

    /**
     * Count of 1: the first listening or exception event opens it for good, and any later await
     * returns at once.
     */
    private final CountDownLatch startingLatch = new CountDownLatch(1);

    /**
     * Written by the exception event before the latch is counted down; read only after the await
     * returns.
     */
    private Throwable startErrorCause;

    void startServer() throws TcpServerException {
        // If the server socket is already listening, both the start and the wait are skipped.
        if (!this.receivingChannelAdapter.isListening()) {
            this.doStartServer();
        }
    }

    private void doStartServer() throws TcpServerException {
        // The wait comes after both starts because the events that release the latch are published
        // once the server tries to listen.
        this.receivingChannelAdapter.start();
        this.sendingMessageHandler.start();
        this.waitUntilStarted();
    }

    private void waitUntilStarted() throws TcpServerException {
        log.debug("Waiting for TCP server to start...");

        boolean timeout;
        try {
            // await returns false if neither event arrives within 10 seconds, which becomes a
            // "Timed out" exception.
            timeout = !this.startingLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller cannot tell whether the server is listening.
            Thread.currentThread().interrupt();
            throw new TcpServerException("Interrupted while waiting for the server to start", e);
        }

        // An exception event also opens the latch, so a wait that did not time out must still
        // check for a recorded cause.
        if (timeout) {
            throw new TcpServerException("Timed out");
        } else if (this.startErrorCause != null) {
            throw new TcpServerException(this.startErrorCause.getMessage(), this.startErrorCause);
        }
    }

    boolean send(@NonNull JsonObject data, String connectionId) {
        log.debug("Sending data using connection '{}'", connectionId);
        try {
            // The sending handler picks the target connection by the CONNECTION_ID header. Only a
            // MessagingException is turned into false; other runtime exceptions propagate.
            this.sendingMessageHandler.handleMessage(
                    MessageBuilder.withPayload(data)
                            .setHeader(IpHeaders.CONNECTION_ID, connectionId)
                            .build());
            return true;
        } catch (MessagingException e) {
            log.warn("Failed to send message", e);
            return false;
        }
    }

    /**
     * Returns false for a missing listener, a non-JsonObject payload or a missing connection-id
     * header. The factory's output-channel lambda returns this value as the result of the channel
     * send.
     */
    boolean receive(@NonNull Message<?> message) {
        if (this.receiveListener != null) {
            if (!(message.getPayload() instanceof JsonObject)) {
                log.debug("Received a message with invalid payload '{}'", message.getPayload().getClass());
                return false;
            }
            if (!(message.getHeaders().containsKey(IpHeaders.CONNECTION_ID))) {
                log.debug("Received a message without connection id");
                return false;
            }

            this.receiveListener.accept((JsonObject) message.getPayload(),
                    message.getHeaders().get(IpHeaders.CONNECTION_ID).toString());

            return true;
        }
        log.debug("Receive listener not set");
        return false;
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public boolean isRunning() {
        // Reports running only while both endpoints run.
        return this.receivingChannelAdapter.isRunning() && this.sendingMessageHandler.isRunning();
    }

    @Override
    public boolean isAutoStartup() {
        return false;
    }

    @Override
    public void stop() {
        this.receivingChannelAdapter.stop();
        this.sendingMessageHandler.stop();
    }

    @Override
    public void stop(Runnable callback) {
        // Only the receiving adapter gets the callback; the sending handler is stopped
        // synchronously afterwards.
        this.receivingChannelAdapter.stop(callback);
        this.sendingMessageHandler.stop();
    }

    @Override
    public int getPhase() {
        return 0;
    }

    @Override
    public int beforeShutdown() {
        // Both shutdown phases involve only the receiving adapter.
        return this.receivingChannelAdapter.beforeShutdown();
    }

    @Override
    public int afterShutdown() {
        return this.receivingChannelAdapter.afterShutdown();
    }

    public void onTcpServerExceptionEvent(TcpConnectionServerExceptionEvent e) {
        // The cause is stored before countDown because the latch's happens-before ordering is what
        // makes it visible to the waiting thread.
        this.startErrorCause = e.getCause();
        this.startingLatch.countDown();
    }

    public void onTcpConnectionServerListeningEvent(TcpConnectionServerListeningEvent e) {
        this.startingLatch.countDown();
    }

    void setReceiveListener(@Nullable final BiConsumer<JsonObject, String> receiveListener) {
        this.receiveListener = receiveListener;
    }
}
