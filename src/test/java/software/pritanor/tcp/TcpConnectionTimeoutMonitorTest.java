/*
 * Starts a timeout monitor with a 300 ms limit over five loopback connections in different states,
 * then waits until it has closed the idle one. Only the connection that never read, never sent,
 * had no send under way and was still registered is expected to close. The monitor must report
 * that closure as a connection exception event whose cause is SocketTimeoutException.
 */
package software.pritanor.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.TcpConnectionExceptionEvent;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.connection.TcpNioConnectionDecorator;

class TcpConnectionTimeoutMonitorTest {

    /**
     * Events from every connection's publisher, read after the run to find the timeout event.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    private TcpNioConnectionDecorator connection(Serializer<byte[]> serializer) throws Exception {
        return Loopback.connection(events::add, serializer);
    }

    @Test
    void timesOutOnlyConnectionsIdleOnBothSidesAndNotSending() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This serializer blocks until release, which keeps the connection's send in progress the
        // whole time.
        TcpNioConnectionDecorator sending = connection((bytes, outputStream) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The send runs on its own thread because it blocks on the latch.
        new Thread(() -> sending.send(MessageBuilder.withPayload(new byte[1]).build())).start();
        Thread.sleep(400); // its send began longer ago than the timeout

        TcpConnectionTimeoutMonitor monitor = new TcpConnectionTimeoutMonitor(300);
        monitor.start();
        Thread.sleep(100);
        TcpNioConnectionDecorator read = connection(new ByteArrayStxEtxBlockSerializer());
        // A fresh read time keeps this connection from counting as idle on the read side.
        read.setLastRead(System.currentTimeMillis());
        TcpNioConnectionDecorator sent = connection(new ByteArrayStxEtxBlockSerializer());
        // A real send records a recent send time.
        sent.send(MessageBuilder.withPayload(new byte[1]).build());
        TcpNioConnectionDecorator removed = connection(new ByteArrayStxEtxBlockSerializer());
        TcpNioConnectionDecorator idle = connection(new ByteArrayStxEtxBlockSerializer());
        for (TcpNioConnectionDecorator connection : List.of(sending, read, sent, removed, idle)) {
            monitor.addConnection(connection);
        }
        // Removed before any check, so the monitor must leave it alone.
        monitor.removeConnection(removed.getConnectionId());

        // Polls every 20 ms for at most 100 rounds, about 2 s, and stops as soon as idle closes.
        for (int i = 0; i < 100 && idle.isOpen(); i++) {
            Thread.sleep(20);
        }
        // Lets the blocked send finish so that its thread ends.
        release.countDown();
        monitor.close();

        // The expected order is idle, sending, read, sent, removed; only idle is closed.
        assertEquals(List.of(false, true, true, true, true),
                List.of(idle.isOpen(), sending.isOpen(), read.isOpen(), sent.isOpen(), removed.isOpen()));
        TcpConnectionExceptionEvent event = (TcpConnectionExceptionEvent) events.stream()
                .filter(TcpConnectionExceptionEvent.class::isInstance).findFirst().orElseThrow();
        assertEquals(idle.getConnectionId(), event.getConnectionId());
        // The cause marks the closure as a timeout.
        assertTrue(event.getCause() instanceof SocketTimeoutException);
    }
}
