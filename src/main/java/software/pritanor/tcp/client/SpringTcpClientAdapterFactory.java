package software.pritanor.tcp.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Executors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.AbstractClientConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpNioClientConnectionFactory;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.ByteArrayStxEtxBlockSerializer;
import software.pritanor.tcp.client.connection.serializer.ClientJsonSerializerFactory;
import software.pritanor.tcp.connection.CustomTcpNioConnectionSupport;
import software.pritanor.tcp.security.AccessKeyHolder;

/**
 * Factory for creating TCP client.
 */
@RequiredArgsConstructor
public class SpringTcpClientAdapterFactory {

    private final int connectTimeout;

    @NonNull
    private final ApplicationContext applicationContext;

    @NonNull
    private final ApplicationEventPublisher eventPublisher;

    @NonNull
    private final AccessKeyHolder accessKeyHolder;

    @NonNull
    private final TaskScheduler connectionManagerTaskScheduler;

    /**
     * Creates TCP client, for given address and port.
     *
     * @param address TCP server address.
     * @param port    TCP server port.
     * @return Created client.
     */
    SpringTcpClientAdapter create(@NonNull String address, int port) {
        // One connection factory is shared by the receiver and the sender so both work over the
        // same connection.
        TcpNioClientConnectionFactory clientConnectionFactory = createClientConnectionFactory(address, port);

        TcpReceivingChannelAdapter receivingChannelAdapter = createTcpReceivingChannelAdapter(clientConnectionFactory);

        TcpSendingMessageHandler sendingMessageHandler = createTcpSendingMessageHandler(clientConnectionFactory);

        SpringTcpClientAdapter tcpClientAdapter = SpringTcpClientAdapter.builder()
                .receivingChannelAdapter(receivingChannelAdapter)
                .sendingMessageHandler(sendingMessageHandler)
                .build();

        // Wired after build because the lambda needs the finished adapter. It returns the result
        // of receive, so dropped messages report false, and the send timeout is ignored.
        receivingChannelAdapter.setOutputChannel((m, t) -> tcpClientAdapter.receive(m));

        return tcpClientAdapter;
    }

    /**
     * Helper method that creates connection factory that is able to establish TCP
     * connection. Factory is created for single TCP client socket that connection is
     * established for.
     *
     * @param address server address.
     * @param port    server TCP port.
     * @return Created connection factory.
     */
    protected TcpNioClientConnectionFactory createClientConnectionFactory(String address, int port) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are skipped instead of failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String encryptionPassword = this.accessKeyHolder.getCommunicationEncryptionKey();

        ClientJsonSerializerFactory jsonSerializerFactory = ClientJsonSerializerFactory.builder()
                .packetSerializer(new ByteArrayStxEtxBlockSerializer())
                .encryptionPassword(encryptionPassword)
                .eventPublisher(eventPublisher)
                .jackson2JsonObjectMapper(new Jackson2JsonObjectMapper(objectMapper))
                .build();

        // Each call builds a separate factory, so every client gets its own connection settings
        // and its own cached thread pool.
        CustomTcpNioClientConnectionFactory connectionFactory =
                new CustomTcpNioClientConnectionFactory(address, port, jsonSerializerFactory);
        connectionFactory.setApplicationContext(applicationContext);
        connectionFactory.setBeanFactory(applicationContext);
        connectionFactory.setApplicationEventPublisher(eventPublisher);
        connectionFactory.setTaskExecutor(Executors.newCachedThreadPool());
        connectionFactory.setTcpNioConnectionSupport(new CustomTcpNioConnectionSupport());
        connectionFactory.setUsingDirectBuffers(true);
        // The peer's host name is not resolved, so no DNS lookup is made per connection.
        connectionFactory.setLookupHost(false);
        connectionFactory.setNioHarvestInterval(2000);
        connectionFactory.setReadDelay(100L);
        // Spring Integration applies the timeout, linger and traffic class only when they are zero
        // or more, and buffer sizes only when above zero. The negative and zero values below
        // therefore keep the operating system defaults.
        connectionFactory.setSoTimeout(-1);
        connectionFactory.setConnectTimeout(connectTimeout);
        connectionFactory.setSoSendBufferSize(0);
        connectionFactory.setSoReceiveBufferSize(0);
        // Nagle's algorithm stays on, so small writes may be coalesced.
        connectionFactory.setSoTcpNoDelay(false);
        connectionFactory.setSoLinger(-1);
        connectionFactory.setSoTrafficClass(-1);
        connectionFactory.setSoKeepAlive(true);

        // Runs after all defaults, so settings made by a subclass override them.
        configureConnectionFactory(connectionFactory);
        return connectionFactory;
    }

    /**
     * Configures client connection factory.
     *
     * @param factory factory to be configured.
     */
    protected void configureConnectionFactory(@NonNull AbstractClientConnectionFactory factory) {
        // Left empty for subclasses.
    }

    /**
     * Helper method that creates an TCP messages receiver.
     *
     * @param connectionFactory TCP connection factory.
     * @return TCP messages receiver.
     */
    protected TcpReceivingChannelAdapter createTcpReceivingChannelAdapter(
            @NonNull TcpNioClientConnectionFactory connectionFactory
    ) {
        TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(connectionFactory);
        // Not started with the context; it starts only through SpringTcpClientAdapter.start.
        adapter.setAutoStartup(false);
        adapter.setBeanFactory(applicationContext);
        adapter.setApplicationContext(applicationContext);
        adapter.setClientMode(true);
        // Integer.MAX_VALUE ms is about 24.8 days, so the receiver effectively never reconnects on
        // its own. Reconnecting is left to the sending handler on the same factory, which retries
        // every 5000 ms.
        adapter.setRetryInterval(Integer.MAX_VALUE);
        adapter.setTaskScheduler(connectionManagerTaskScheduler);

        // The hook runs before afterPropertiesSet, so its changes are in place when the adapter
        // initializes.
        this.configureTcpReceivingChannelAdapter(adapter);
        adapter.afterPropertiesSet();
        return adapter;
    }

    /**
     * Configures TCP messages receiver.
     *
     * @param adapter adapter that needs to be configured.
     */
    protected void configureTcpReceivingChannelAdapter(@NonNull TcpReceivingChannelAdapter adapter) {
        // Left empty for subclasses.
    }

    /**
     * Helper method that creates TCP handler that sends
     * outgoing messages to the TCP server.
     *
     * @param connectionFactory TCP connection factory.
     * @return TCP message handler that will send outgoing messages.
     */
    protected TcpSendingMessageHandler createTcpSendingMessageHandler(TcpNioClientConnectionFactory connectionFactory) {
        TcpSendingMessageHandler handler = new TcpSendingMessageHandler();
        handler.setConnectionFactory(connectionFactory);
        handler.setApplicationContext(applicationContext);
        handler.setBeanFactory(applicationContext);
        handler.setClientMode(true);
        handler.setRetryInterval(5000L);
        handler.setTaskScheduler(connectionManagerTaskScheduler);

        // The hook runs before afterPropertiesSet, so its changes are in place when the handler
        // initializes.
        this.configureTcpSendingMessageHandler(handler);
        handler.afterPropertiesSet();
        return handler;
    }

    /**
     * Configures TCP message handler that sends TCP data.
     *
     * @param handler handler to be configured.
     */
    protected void configureTcpSendingMessageHandler(@NonNull TcpSendingMessageHandler handler) {
        // Left empty for subclasses.
    }
}
