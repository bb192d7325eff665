/*
 * Checks four interceptors, each stacked by Loopback on a real connection, with events and passed
 * messages recorded. Each heartbeat interceptor must swallow the keep-alive meant for its side and
 * pass the other one on, and only the server side publishes an event. The async interceptor must
 * write on its own thread and let a failed write reach the sender. The error-logging interceptor
 * must swallow error messages, and the mixin's lookup must find the decorator under a chain of
 * interceptors but not on a bare decorator.
 */
package software.pritanor.tcp.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.core.serializer.Serializer;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.tcp.ByteArrayStxEtxBlockSerializer;
import software.pritanor.tcp.ConnectionWrapperMixin;
import software.pritanor.tcp.KeepAliveRequest;
import software.pritanor.tcp.KeepAliveResponse;
import software.pritanor.tcp.Loopback;
import software.pritanor.tcp.client.connection.interceptor.heartbeat.ClientHeartBeatInterceptor;
import software.pritanor.tcp.connection.interceptor.ErrorLoggingInterceptor;
import software.pritanor.tcp.server.connection.interceptor.async.AsyncConnectionInterceptor;
import software.pritanor.tcp.server.connection.interceptor.heartbeat.HearthBeatReceivedEvent;
import software.pritanor.tcp.server.connection.interceptor.heartbeat.ServerHeartbeatInterceptor;

/**
 * Implementing the mixin gives the test its decorator lookup methods.
 */
class InterceptorsTest implements ConnectionWrapperMixin {

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Message<?>> received = new CopyOnWriteArrayList<>();

    private TcpNioConnectionDecorator connection() throws IOException {
        return Loopback.connection(events::add, new ByteArrayStxEtxBlockSerializer());
    }

    private static Message<?> message(Object payload) {
        return MessageBuilder.withPayload(payload).build();
    }

    private List<Object> receivedPayloads() {
        return received.stream().map(Message::getPayload).collect(Collectors.toList());
    }

    @Test
    void heartbeatInterceptorsConsumeTheirKeepAlivesAndPassOtherPayloads() throws IOException {
        ServerHeartbeatInterceptor server = Loopback.intercept(new ServerHeartbeatInterceptor(events::add), connection(), received);
        ClientHeartBeatInterceptor client = Loopback.intercept(new ClientHeartBeatInterceptor(events::add), connection(), received);

        // The server consumes the request and publishes an event, and the client consumes the
        // response; the other two payloads pass through.
        server.onMessage(message(KeepAliveRequest.INSTANCE));
        client.onMessage(message(KeepAliveResponse.INSTANCE));
        server.onMessage(message(KeepAliveResponse.INSTANCE));
        client.onMessage(message(KeepAliveRequest.INSTANCE));

        // The order follows the calls: the server passed the response before the client passed the
        // request.
        assertEquals(List.of(KeepAliveResponse.INSTANCE, KeepAliveRequest.INSTANCE), receivedPayloads());
        assertEquals(1, events.size());
        // The event carries the connection id of the interceptor that received the keep-alive.
        assertEquals(server.getConnectionId(), ((HearthBeatReceivedEvent) events.get(0)).getConnectionId());
    }

    @Test
    void asyncInterceptorWritesOnItsOwnThreadAndPassesOnAFailedWrite() throws IOException {
        List<String> writers = new CopyOnWriteArrayList<>();
        // Records which thread writes, and fails for an empty payload.
        Serializer<byte[]> serializer = (bytes, outputStream) -> {
            writers.add(Thread.currentThread().getName());
            if (bytes.length == 0) {
                throw new IOException("Write failed");
            }
        };
        AsyncConnectionInterceptor async = Loopback.intercept(new AsyncConnectionInterceptor(events::add),
                Loopback.connection(events::add, serializer), received);

        async.send(message(new byte[1]));
        // The failing write reaches the sender as MessagingException even though it ran on another
        // thread.
        assertThrows(MessagingException.class, () -> async.send(message(new byte[0])));
        // Closed before the writers are counted.
        async.close();

        // Both writes reached the serializer, the failing one included.
        assertEquals(2, writers.size());
        // The writer thread's name begins with host:port- and continues with more text.
        assertTrue(writers.get(0).startsWith(async.getHostName() + ":" + async.getPort() + "-"));
    }

    @Test
    void errorLoggingInterceptorConsumesErrorMessages() throws IOException {
        ErrorLoggingInterceptor errors = Loopback.intercept(new ErrorLoggingInterceptor(events::add), connection(), received);

        // True means the error message was handled and not passed on.
        assertTrue(errors.onMessage(new ErrorMessage(new IOException("Read failed"))));
        errors.onMessage(message("data"));

        assertEquals(List.of("data"), receivedPayloads());
    }

    @Test
    void findsTheDecoratorOnlyUnderAnInterceptorChain() throws IOException {
        TcpNioConnectionDecorator connection = connection();
        ServerHeartbeatInterceptor outer = new ServerHeartbeatInterceptor(events::add);
        // The chain is the outer heartbeat interceptor, then error logging, then the decorator.
        outer.setTheConnection(Loopback.intercept(new ErrorLoggingInterceptor(events::add), connection, received));

        assertSame(connection, findTcpNioConnectionDecorator(outer));
        // A bare decorator has nothing above it to search from, so the lookup gives null and the
        // throwing variant throws.
        assertNull(findTcpNioConnectionDecorator(connection));
        assertThrows(IllegalStateException.class, () -> findTcpNioConnectionDecoratorOrThrow(connection));
    }
}
