/*
 * Bundles the settings a TCP client needs: target address and port, timing values, Spring context,
 * scheduler, reader and acceptor executors, access key holder, negotiation factory and data
 * receiver, created through the Lombok builder and read through generated getters.
 */
package software.pritanor.tcp.client;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.DataReceiver;
import software.pritanor.tcp.client.connection.interceptor.negotiation.ClientNegotiationProcessorFactory;
import software.pritanor.tcp.security.AccessKeyHolder;

@Builder
@Getter
public class TcpClientConfig {

    private static final Logger log = LoggerFactory.getLogger(TcpClientConfig.class);

    /**
     * These int timing fields are not null-checked and stay 0 when the builder leaves them unset.
     */
    private int keepAliveInterval;
    private int soTimeout;
    private int connectTimeout;
    @NonNull
    private final ApplicationContext applicationContext;
    @NonNull
    private final TaskScheduler connectionManagerTaskScheduler;
    @NonNull
    private final String address;
    @NonNull
    private final Integer port;
    @NonNull
    private final AccessKeyHolder accessKeyHolder;
    @NonNull
    private final ClientNegotiationProcessorFactory negotiationProcessorFactory;
    @NonNull
    private final DataReceiver dataReceiver;
    @NonNull
    private final TaskExecutor ioAcceptorExecutor;
    @NonNull
    private final TaskExecutor ioReaderExecutor;

}
