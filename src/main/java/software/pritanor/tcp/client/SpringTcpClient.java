/*
 * Gives end-user code a JSON message client over a Spring-managed TCP connection, wiring an
 * adapter, a queued message sender and a heartbeat sender together. connect must run first: it
 * builds all three, and send, getMessageQueue and the enable and disable methods use them without
 * null checks. Spring connection events drive the rest. An open event passes the connection ID to
 * the adapter and starts negotiation on the interceptor chain. A close event stops heartbeats and
 * sending but leaves queued messages in place.
 */
package software.pritanor.tcp.client;

import java.net.SocketTimeoutException;
import java.util.Queue;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.dravevan.common.utils.LogUtils;

import org.springframework.context.event.EventListener;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;

import software.pritanor.tcp.ClientConnectionLifecycleListener;
import software.pritanor.tcp.ConnectionWrapperMixin;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationConnectionInterceptor;

/**
 * TCP client presentation for the end-user code.
 */
@Slf4j
@RequiredArgsConstructor
public class SpringTcpClient implements TcpClient, ConnectionWrapperMixin, ClientConnectionLifecycleListener {

    /**
     * This is the only constructor argument, because the other final field is initialized inline.
     * It is passed unchanged to each HeartbeatSender as its interval in milliseconds.
     */
    private final int keepAliveInterval;

    @Nullable
    @Setter
    private SpringTcpClientAdapterFactory springTcpClientAdapterFactory;

    private SpringTcpClientAdapter tcpClientAdapter;

    private MessageSender messageSender;

    private HeartbeatSender heartbeatSender;

    /**
     * A lifecycle monitor instance.
     */
    private final Object lifeCycleMonitor = new Object();

    protected void connect(@NonNull String address, int port) {

        // Checked before taking the lock, so a missing factory fails fast and nothing is created.
        if (springTcpClientAdapterFactory == null) {
            throw new IllegalStateException("SpringTcpClientAdapterFactory must be set");
        }

        synchronized (lifeCycleMonitor) {

            tcpClientAdapter = springTcpClientAdapterFactory
                    .create(address, port);

            // Both senders are built around the same newly created adapter.
            messageSender = new MessageSender(tcpClientAdapter);
            heartbeatSender = new HeartbeatSender(keepAliveInterval, tcpClientAdapter);

            // receive is attached to the adapter
            tcpClientAdapter.setReceiveListener(this::receive);

            // connect the client to the application server
            tcpClientAdapter.start();
        }
    }

    @Override
    public void send(@NonNull JsonObject message) {
        log.debug("Sending '{}'", message);
        // This only enqueues the message. Nothing leaves the queue until enableSending starts the
        // sender task, so messages sent before then wait.
        messageSender.add(message);
    }

    @Override
    public void receive(@NonNull JsonObject message) {
        // no action
    }

    @Override
    public Queue<JsonObject> getMessageQueue() {
        return this.messageSender.getQueue();
    }

    @Override
    @EventListener
    public void onConnectionOpenEvent(TcpConnectionOpenEvent event) {
        log.debug("Setting connection ID '{}'", event.getConnectionId());

        // notify the adapter that a new connection is enabled to send
        synchronized (lifeCycleMonitor) {
            // Taking the lock makes an event raised while connect still holds it wait. connect
            // assigns the adapter field before starting the adapter, so the field is set by the
            // time this runs.
            tcpClientAdapter.setConnectionId(event.getConnectionId());
        }

        // The source is the outermost interceptor; the negotiation interceptor, if any, is further in.
        Object connection = event.getSource();
        // Example: source A wraps negotiation interceptor N, which wraps connection C. A does not
        // match, so the walk moves to N, starts negotiation there and returns. Without N, the walk
        // ends at C, the first non-interceptor, and nothing is negotiated.
        while (connection instanceof TcpConnectionInterceptorSupport) {
            if (connection instanceof ClientNegotiationConnectionInterceptor) {
                ((ClientNegotiationConnectionInterceptor) connection).setTcpClient(this);
                ((ClientNegotiationConnectionInterceptor) connection).startNegotiation();
                return;
            }
            connection = ((TcpConnectionInterceptorSupport) connection).getTheConnection();
        }
    }

    @Override
    @EventListener
    public void onConnectionCloseEvent(TcpConnectionCloseEvent event) {
        log.debug("Removing connection id '{}'", event.getConnectionId());

        // The queue is not cleared, so unsent messages survive the close and go out once sending
        // is enabled again.
        disableHeartbeat();
        disableSending();
    }

    @Override
    @EventListener
    public void onConnectionFailedEvent(TcpConnectionFailedEvent event) {
        log.warn("Connecting failed '{}'", LogUtils.getExceptionMessageChain(event.getCause()));
    }

    @Override
    @EventListener
    public void onConnectionExceptionEvent(TcpConnectionExceptionEvent event) {
        // A socket timeout is logged only at trace level; every other cause is logged as a
        // warning.
        if (event.getCause() instanceof SocketTimeoutException) {
            // this is not a real exception that needs immediate attention
            log.trace("Suppressing '{}'", event.getSource().toString());
            return;
        }

        log.warn("Exception caught on connection '{}'", event.getConnectionId(), event.getCause());
    }

    @Override
    @EventListener
    public void onDeserializationExceptionEvent(TcpDeserializationExceptionEvent event) {
        log.warn("Deserialization exception caught on connection", event.getCause());
    }

    /**
     * Shuts down the heartbeat sender, the message sender and the underlying adapter.
     */
    @PreDestroy
    public void shutdown() {
        log.debug("Shutting down");
        synchronized (lifeCycleMonitor) {

            // Each part is null-checked because connect may never have run. Shutdown goes in
            // order: heartbeat, then message sender, then adapter.
            if (heartbeatSender != null) {
                heartbeatSender.close();
            }

            if (messageSender != null) {
                messageSender.close();
            }

            if (tcpClientAdapter != null) {
                tcpClientAdapter.close();
            }
        }
    }

    /**
     * Calling this twice is harmless, because HeartbeatSender.start returns early while a task is
     * registered.
     */
    protected void enableHeartbeat() {
        log.debug("Starting heartbeat");
        synchronized (lifeCycleMonitor) {
            heartbeatSender.start();
        }
    }

    protected void disableHeartbeat() {
        log.debug("Stopping heartbeat");
        synchronized (lifeCycleMonitor) {
            heartbeatSender.stop();
        }
    }

    protected void enableSending() {
        log.debug("Starting message sender");
        synchronized (lifeCycleMonitor) {
            messageSender.start();
        }
    }

    /**
     * Stopping interrupts the sender task, and a later enableSending schedules a fresh task over
     * the same queue.
     */
    protected void disableSending() {
        log.debug("Stopping message sender");
        synchronized (lifeCycleMonitor) {
            messageSender.stop();
        }
    }
}
