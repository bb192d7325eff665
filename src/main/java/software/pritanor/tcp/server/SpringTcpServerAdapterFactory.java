/*
 * Builds a fresh SpringTcpServerAdapter for each port. It first creates one NIO server connection
 * factory that uses a ServerJsonSerializerFactory with Jackson and a
 * ByteArrayStxEtxBlockSerializer. A receiving channel adapter and a sending message handler then
 * share that factory, so replies can go out over connections the server accepted. The receiving
 * adapter's output channel is a lambda that hands each message to the wrapper's receive. Three
 * protected hooks, empty here, let a subclass adjust the connection factory, adapter or handler
 * before they are finalized.
 */
package software.pritanor.tcp.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Executor;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.ip.tcp.TcpReceivingChannelAdapter;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;
import org.springframework.integration.util.CompositeExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import software.pritanor.tcp.ByteArrayStxEtxBlockSerializer;
import software.pritanor.tcp.connection.CustomTcpNioConnectionSupport;
import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializerFactory;

@Slf4j
@RequiredArgsConstructor
public class SpringTcpServerAdapterFactory {

    @NonNull
    private final ApplicationContext applicationContext;

    /**
     * Each call makes new, unstarted objects; nothing is cached between ports.
     */
    SpringTcpServerAdapter create(int port) {
        TcpNioServerConnectionFactory connectionFactory = createServerConnectionFactory(port);

        TcpReceivingChannelAdapter receivingChannelAdapter = createTcpReceivingChannelAdapter(connectionFactory);
        TcpSendingMessageHandler sendingMessageHandler = createTcpSendingMessageHandler(connectionFactory);

        SpringTcpServerAdapter springTcpServerAdapter = SpringTcpServerAdapter.builder()
                .receivingChannelAdapter(receivingChannelAdapter)
                .sendingMessageHandler(sendingMessageHandler)
                .build();

        // Set after build because the lambda needs the finished wrapper. The timeout argument is
        // ignored, and receive's boolean becomes the send result.
        receivingChannelAdapter.setOutputChannel((message, timeout) -> springTcpServerAdapter.receive(message));

        return springTcpServerAdapter;
    }

    private TcpNioServerConnectionFactory createServerConnectionFactory(int port) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored instead of failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


        ServerJsonSerializerFactory serializerFactory = ServerJsonSerializerFactory.builder()
                .packetSerializer(new ByteArrayStxEtxBlockSerializer())
                .eventPublisher(applicationContext)
                .jackson2JsonObjectMapper(new Jackson2JsonObjectMapper(objectMapper))
                .build();

        TcpNioServerConnectionFactory connectionFactory = new CustomTcpNioServerConnectionFactory(port, serializerFactory);
        // The application context also serves as the event publisher, so connection events reach
        // @EventListener methods in that context, such as those of SpringTcpServer.
        connectionFactory.setApplicationContext(applicationContext);
        connectionFactory.setBeanFactory(applicationContext);
        connectionFactory.setApplicationEventPublisher(applicationContext);

        // Two separate thread pools, named by their prefixes, back the connection factory's work.
        connectionFactory.setTaskExecutor(new CompositeExecutor(
                getExecutor("io-worker-"),
                getExecutor("io-assembler-")
        ));

        connectionFactory.setUsingDirectBuffers(true);
        connectionFactory.setLookupHost(false);
        // Both values are in milliseconds.
        connectionFactory.setNioHarvestInterval(2000);
        connectionFactory.setReadDelay(100);
        connectionFactory.setSoTimeout(-1);
        connectionFactory.setSoSendBufferSize(0);
        connectionFactory.setSoReceiveBufferSize(0);
        connectionFactory.setSoTcpNoDelay(false);
        connectionFactory.setSoLinger(-1);
        connectionFactory.setSoTrafficClass(-1);
        connectionFactory.setSoKeepAlive(true);

        connectionFactory.setTcpNioConnectionSupport(new CustomTcpNioConnectionSupport());

        // Called after all defaults so a subclass override wins.
        configureConnectionFactory(connectionFactory);

        return connectionFactory;
    }

    private Executor getExecutor(String threadNamePrefix) {
        // Core size 0 with queue capacity 0 gives a handoff queue. Each task reuses an idle thread
        // or starts a new one, with no practical upper bound. Idle threads end after 60 seconds.
        // initialize is required because the pool is not a managed bean.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setCorePoolSize(0);
        executor.setMaxPoolSize(Integer.MAX_VALUE);
        executor.setQueueCapacity(0);
        executor.setKeepAliveSeconds(60);
        executor.setAllowCoreThreadTimeOut(true);
        executor.initialize();
        return executor;
    }

    protected void configureConnectionFactory(@NonNull TcpNioServerConnectionFactory connectionFactory) {
        // do nothing
    }

    private TcpReceivingChannelAdapter createTcpReceivingChannelAdapter(TcpNioServerConnectionFactory connectionFactory) {
        TcpReceivingChannelAdapter adapter = new TcpReceivingChannelAdapter();
        adapter.setConnectionFactory(connectionFactory);
        // Not started by the context; SpringTcpServerAdapter.startServer starts it explicitly.
        adapter.setAutoStartup(false);
        adapter.setApplicationContext(applicationContext);
        adapter.setBeanFactory(applicationContext);
        // The hooks run before afterPropertiesSet so their changes are in place when the endpoint
        // is finalized.
        configureTcpReceivingChannelAdapter(adapter);
        adapter.afterPropertiesSet();
        return adapter;
    }

    protected void configureTcpReceivingChannelAdapter(@NonNull TcpReceivingChannelAdapter adapter) {
        // do nothing
    }

    private TcpSendingMessageHandler createTcpSendingMessageHandler(TcpNioServerConnectionFactory connectionFactory) {
        TcpSendingMessageHandler handler = new TcpSendingMessageHandler();
        handler.setConnectionFactory(connectionFactory);
        handler.setApplicationContext(applicationContext);
        handler.setBeanFactory(applicationContext);
        configureTcpSendingMessageHandler(handler);
        handler.afterPropertiesSet();
        return handler;
    }

    protected void configureTcpSendingMessageHandler(@NonNull TcpSendingMessageHandler handler) {
        // do nothing
    }
}
