package software.pritanor.tcp;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

/**
 * A timeout monitor for the TCP connection. Checks the read and write times of each connection every {@code timeout}
 * milliseconds and times them out if the timeout is reached.
 */
@Slf4j
public class TcpConnectionTimeoutMonitor {

    private static final long DEFAULT_TIMEOUT = 30000;

    /**
     * Serializes start and close, so scheduling and shutdown never interleave.
     */
    private final Object lock = new Object[0];

    /**
     * A single thread runs the checks, so two checks never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Copy-on-write lets the timeout task iterate while other threads add or remove connections,
     * without a ConcurrentModificationException.
     */
    private final List<TcpNioConnectionDecorator> connections = Lists.newCopyOnWriteArrayList();

    private final long timeout;

    /**
     * Add outgoing connection for monitoring.
     *
     * @param connection connection to register
     */
    public void addConnection(@NonNull TcpNioConnectionDecorator connection) {
        log.trace("Adding connection '{}'", connection.getConnectionId());

        connections.add(connection);
    }

    /**
     * Remove outgoing connection from monitoring.
     *
     * @param connectionId connection id to remove
     */
    public void removeConnection(@NonNull String connectionId) {
        log.trace("Removing connection '{}'", connectionId);

        boolean removed = connections
                .removeIf(c -> Objects.equals(c.getConnectionId(), connectionId));

        if (!removed) {
            log.trace("Connection not removed from timeout monitor, ID ='{}'", connectionId);
        }
    }

    /**
     * Start monitoring.
     */
    public void start() {
        synchronized (lock) {
            log.trace("Starting connection check every '{}' ms", timeout);
            // The first check runs one timeout after start, then every timeout ms. With timeout
            // 30000, checks run at 30 s, 60 s and so on.
            executor.scheduleAtFixedRate(new TcpTimeoutTask(), timeout, timeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stop monitoring.
     */
    public void close() {
        synchronized (lock) {
            log.trace("Closing connection check for connection");
            executor.shutdownNow();
            // An executor cannot be rescheduled after shutdownNow, so a closed monitor cannot be
            // started again.
            connections.clear();
        }
    }

    /**
     * Create an instance of new timeout monitor.
     *
     * @param timeout connection timeout in milliseconds
     */
    public TcpConnectionTimeoutMonitor(
            final long timeout
    ) {
        this.timeout = timeout;
    }

    /**
     * Returns the shared monitor, created and started on first use.
     *
     * @return the shared monitor with a timeout of {@value #DEFAULT_TIMEOUT} ms
     */
    public static TcpConnectionTimeoutMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static final TcpConnectionTimeoutMonitor INSTANCE = new TcpConnectionTimeoutMonitor(DEFAULT_TIMEOUT);

        static {
            INSTANCE.start();
        }
    }

    /**
     * Timeout task that runs every {@code timeout} milliseconds.
     */
    private class TcpTimeoutTask implements Runnable {
        @Override
        public void run() {
            connections
                    .forEach(this::checkTimeout);
        }

        private void checkTimeout(TcpNioConnectionDecorator connection) {
            log.trace("Checking connection '{}'", connection.getConnectionId());

            long now = System.currentTimeMillis();

            // All three must hold. With timeout 10000, a connection last read 12 s ago but last
            // sent to 4 s ago is kept.
            if (now - connection.getLastRead() > timeout
                    && now - connection.getLastSend() > timeout
                    && !connection.isSending()) {
                // close the connection if last read and last sent packet time interval exceeds configured timeout
                connection.timeout();
            }
        }
    }
}
