/*
 * Runs a TCP server that owns at most one SpringTcpServerAdapter, built anew by the injected
 * factory on each startTcpServer call. It forwards sends, lifecycle calls and shutdown calls to
 * that adapter. When there is no adapter it returns false or 0, or does nothing. Spring
 * application events about the server and its connections are logged. The server exception and
 * listening events are also passed to the adapter, which uses them to end its start wait.
 * setSpringTcpServerAdapterFactory must be called before startTcpServer.
 */
package software.pritanor.tcp.server;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import net.dravevan.common.utils.LogUtils;

import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.integration.context.OrderlyShutdownCapable;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionFailedCorrelationEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerListeningEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;

import software.pritanor.tcp.ConnectionWrapperMixin;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.ServerConnectionLifecycleListener;

@Slf4j
public class SpringTcpServer implements TcpServer, OrderlyShutdownCapable, SmartLifecycle, ConnectionWrapperMixin, ServerConnectionLifecycleListener {

    /**
     * Null until the setter is called; while null, startTcpServer throws before touching any
     * adapter.
     */
    @Nullable
    private SpringTcpServerAdapterFactory springTcpServerAdapterFactory;
    /**
     * Null before the first start and after stopTcpServer; every delegating method checks for null
     * first.
     */
    private SpringTcpServerAdapter springAdapter;

    @Override
    public void startTcpServer(int port) throws TcpServerException {
        if (springTcpServerAdapterFactory == null) {
            throw new TcpServerException("SpringTcpServerAdapterFactory must be set");
        }

        log.debug("Starting TCP server on port '{}'", port);
        // Every start builds a new adapter and connection factory for the given port, after
        // stopping the server of an earlier start.
        stopTcpServer();
        this.springAdapter = springTcpServerAdapterFactory.create(port);
        // Incoming JSON payloads and their connection ids reach receive. That method is empty
        // here, so data is dropped unless a subclass overrides it.
        this.springAdapter.setReceiveListener(this::receive);
        this.springAdapter.startServer();
    }

    @Override
    public void stopTcpServer() {
        log.debug("Stopping TCP server");
        if (this.springAdapter != null) {
            this.springAdapter.stop();
            this.springAdapter = null;
        }
    }

    @Override
    public boolean send(JsonObject data, String connectionId) {
        log.debug("Sending '{}' to Core '{}'", data, connectionId);
        if (this.springAdapter != null) {
            // Returns false when the server was never started or stopTcpServer has cleared the
            // adapter.
            return springAdapter.send(data, connectionId);
        }
        return false;
    }

    /**
     * The adapter calls this for each message with a JsonObject payload and a connection-id
     * header. The adapter counts the message as accepted even though nothing is done with it here.
     */
    @Override
    public void receive(JsonObject data, String connectionId) {
    }

    @Override
    @EventListener
    public void onServerExceptionEvent(TcpConnectionServerExceptionEvent e) {
        log.warn("Server socket exception caught '{}'", LogUtils.getExceptionMessageChain(e.getCause()));
        // The adapter records the cause and releases its start wait, so a pending startTcpServer
        // throws a TcpServerException carrying this cause.
        if (springAdapter != null) {
            springAdapter.onTcpServerExceptionEvent(e);
        }
    }

    @Override
    @EventListener
    public void onServerListeningEvent(TcpConnectionServerListeningEvent e) {
        log.debug("Server is started");
        // Releases the adapter's start wait, so a pending startTcpServer returns normally.
        if (springAdapter != null) {
            springAdapter.onTcpConnectionServerListeningEvent(e);
        }
    }

    @Override
    @EventListener
    public void onConnectionFailedCorrelationEvent(TcpConnectionFailedCorrelationEvent event) {
        log.warn("Failed to find connection '{}'", event.getConnectionId());
    }

    @Override
    @EventListener
    public void onConnectionOpenEvent(TcpConnectionOpenEvent event) {
        log.debug("Connection opened '{}'", event.getConnectionId());
    }

    @Override
    @EventListener
    public void onConnectionCloseEvent(TcpConnectionCloseEvent event) {
        log.debug("Connection closed '{}'", event.getConnectionId());
    }

    @Override
    @EventListener
    public void onConnectionExceptionEvent(TcpConnectionExceptionEvent event) {
        // The cause is the argument after the single placeholder, so SLF4J logs it as a throwable
        // with its stack trace.
        log.warn("Exception caught on connection '{}'", event.getConnectionId(), event.getCause());
    }

    @Override
    @EventListener
    public void onDeserializationExceptionEvent(TcpDeserializationExceptionEvent event) {
        String id = "unknown";
        // Only connection sources carry an id; any other source leaves the id as "unknown".
        if (event.getSource() instanceof TcpConnectionSupport) {
            id = ((TcpConnectionSupport) event.getSource()).getConnectionId();
        }
        log.warn("Deserialization exception caught on connection '{}'", id, event.getCause());
    }

    @Override
    public int beforeShutdown() {
        // The field is read once into a local so a concurrent stopTcpServer that nulls it cannot
        // cause a NullPointerException between the check and the call.
        SpringTcpServerAdapter localTcpServerObject = this.springAdapter;
        if (Objects.nonNull(localTcpServerObject)) {
            return localTcpServerObject.beforeShutdown();
        }
        return 0;
    }

    @Override
    public int afterShutdown() {
        SpringTcpServerAdapter localTcpServerObject = this.springAdapter;
        if (Objects.nonNull(localTcpServerObject)) {
            return localTcpServerObject.afterShutdown();
        }
        return 0;
    }

    @Override
    public boolean isAutoStartup() {
        return false;
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void stop(@NonNull Runnable callback) {
        log.debug("Stopping server with callback");
        SpringTcpServerAdapter localTcpServerObject = this.springAdapter;
        if (Objects.nonNull(localTcpServerObject)) {
            localTcpServerObject.stop(callback);
        }
    }

    @Override
    public void stop() {
        // Unlike stopTcpServer, this keeps the adapter reference, so isRunning keeps asking the
        // stopped adapter. A later startTcpServer stops it again before building a new one.
        log.debug("Stopping server");
        SpringTcpServerAdapter localTcpServerObject = this.springAdapter;
        if (Objects.nonNull(localTcpServerObject)) {
            localTcpServerObject.stop();
        }
    }

    @Override
    public boolean isRunning() {
        SpringTcpServerAdapter localTcpServerObject = this.springAdapter;
        if (Objects.nonNull(localTcpServerObject)) {
            return localTcpServerObject.isRunning();
        }
        return false;
    }

    @Override
    public int getPhase() {
        return 0;
    }

    public void setSpringTcpServerAdapterFactory(@Nullable final SpringTcpServerAdapterFactory springTcpServerAdapterFactory) {
        this.springTcpServerAdapterFactory = springTcpServerAdapterFactory;
    }
}
