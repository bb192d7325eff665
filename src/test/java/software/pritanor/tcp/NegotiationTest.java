/*
 * Drives both negotiation interceptors directly over loopback connections, using a processor that
 * accepts only Hello. The parameterized tests run the same checks for the client and the server
 * interceptor. Sending is refused until negotiation succeeds, negotiation data is kept from the
 * listener, and wrong data or a throwing processor closes the connection. The last test gives
 * ServerConnectionManager one unnegotiated and one negotiated interceptor, and checks that only
 * the first is closed once the negotiation timeout has passed.
 */
package software.pritanor.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.tcp.client.TcpClient;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationConnectionInterceptor;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationProcessor;
import software.pritanor.tcp.example.EchoExample.Hello;
import software.pritanor.tcp.example.EchoExample.Text;
import software.pritanor.tcp.example.EchoExample.Welcome;
import software.pritanor.tcp.server.TcpServerConfig;
import software.pritanor.tcp.server.connection.ServerConnectionManager;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationConnectionInterceptor;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationProcessor;

class NegotiationTest {

    /**
     * A thread-safe list, one per test instance, that collects what every interceptor in the test
     * passes on.
     */
    private final List<Message<?>> received = new CopyOnWriteArrayList<>();

    /**
     * Accepts {@link Hello}, refuses any other negotiation data.
     */
    static class Processor implements ServerNegotiationProcessor, ClientNegotiationProcessor {
        /**
         * Volatile, because isNegotiationRequired may be read on a thread other than the one that
         * handled Hello.
         */
        volatile boolean negotiated;

        @Override
        public boolean isNegotiationRequired() {
            return !negotiated;
        }

        /**
         * Throwing is how this processor refuses; the interceptor is expected to close the
         * connection in response.
         */
        private void handle(NegotiationData data) {
            if (!(data instanceof Hello)) {
                throw new IllegalStateException("Refused");
            }
            negotiated = true;
        }

        @Override
        public void handleNegotiation(NegotiationData data, ServerNegotiationConnectionInterceptor connection) {
            handle(data);
        }

        @Override
        public void handleNegotiation(NegotiationData data, ClientNegotiationConnectionInterceptor negotiationSender) {
            handle(data);
        }

        /**
         * Sends nothing, so the client side waits for data from its peer just as the server side
         * does.
         */
        @Override
        public void startNegotiation(ClientNegotiationConnectionInterceptor negotiationSender) {
        }

        @Override
        public void setTcpClient(TcpClient tcpClient) {
        }
    }

    /**
     * The no-op publishers drop connection events, and the handler is a bare
     * TcpSendingMessageHandler.
     */
    private AbstractNegotiationInterceptor interceptor(boolean client, Processor processor) throws Exception {
        TcpSendingMessageHandler handler = new TcpSendingMessageHandler();
        AbstractNegotiationInterceptor interceptor = client
                ? new ClientNegotiationConnectionInterceptor(event -> { }, processor, handler)
                : new ServerNegotiationConnectionInterceptor(event -> { }, processor, handler);
        return Loopback.intercept(interceptor, Loopback.connection(event -> { }, new ByteArrayStxEtxBlockSerializer()), received);
    }

    private static Message<?> message(Object payload) {
        return MessageBuilder.withPayload(payload).build();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void dataPassesOnlyOnceNegotiated(boolean client) throws Exception {
        AbstractNegotiationInterceptor interceptor = interceptor(client, new Processor());

        // Before negotiation, a send through the interceptor fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> interceptor.send(message(new byte[1])));
        // Hello goes to the processor and is not passed on.
        interceptor.onMessage(message(new Hello()));
        interceptor.onMessage(message(new Text("data")));
        interceptor.send(message(new byte[1]));

        // Only the Text reached the listener, because the Hello was consumed.
        assertEquals(1, received.size());
        assertEquals("data", ((Text) received.get(0).getPayload()).text);
        assertTrue(interceptor.isOpen());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void otherDataOrAFailingProcessorDuringNegotiationClosesTheConnection(boolean client) throws Exception {
        // Text is not negotiation data; Welcome is, but this processor throws on it. Each payload
        // gets a fresh interceptor.
        for (Object payload : List.of(new Text("data"), new Welcome())) {
            AbstractNegotiationInterceptor interceptor = interceptor(client, new Processor());
            interceptor.onMessage(message(payload));
            assertFalse(interceptor.isOpen());
        }
        // Neither payload reached the listener, in either case.
        assertTrue(received.isEmpty());
    }

    @Test
    void connectionManagerClosesAConnectionStillUnnegotiatedAfterTheTimeout() throws Exception {
        // The scheduler must be initialized before it can run tasks.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        // A 200 ms negotiation timeout, and executors that run tasks on the calling thread.
        ServerConnectionManager manager = new ServerConnectionManager(TcpServerConfig.builder()
                .negotiationTimeout(200)
                .applicationContext(new GenericApplicationContext())
                .connectionClosureTaskScheduler(scheduler)
                .negotiationProcessorFactory(Processor::new)
                .dataReceiver(data -> { })
                .ioAcceptorExecutor(Runnable::run)
                .ioReaderExecutor(Runnable::run)
                .build());
        Processor negotiatedProcessor = new Processor();
        // Preset, so this processor reports that no negotiation is required from the start.
        negotiatedProcessor.negotiated = true;
        ServerNegotiationConnectionInterceptor unnegotiated = (ServerNegotiationConnectionInterceptor) interceptor(false, new Processor());
        ServerNegotiationConnectionInterceptor negotiated = (ServerNegotiationConnectionInterceptor) interceptor(false, negotiatedProcessor);

        manager.onNewConnection(unnegotiated);
        manager.onNewConnection(negotiated);
        assertTrue(unnegotiated.isOpen());
        // Three times the 200 ms timeout, which leaves slack for the scheduler to fire.
        Thread.sleep(600);

        assertFalse(unnegotiated.isOpen());
        assertTrue(negotiated.isOpen());
        // Stops the scheduler's threads.
        scheduler.shutdown();
    }
}
