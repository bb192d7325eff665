/*
 * Holds the fixed settings and collaborators a TCP server needs: the listening port, timeouts, the
 * Spring context, executors for accepting and reading, a scheduler for connection closure, the
 * negotiation factory, the data receiver and an optional close listener. Instances are immutable
 * once built and are created through the Lombok-generated builder.
 */
package software.pritanor.tcp.server;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;

import software.pritanor.tcp.DataReceiver;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationProcessorFactory;

/**
 * Lombok generates a getter per field and a toString that prints every field, including the
 * application context.
 */
@Getter
@ToString
@SuppressWarnings({"WeakerAccess", "unused"})
public class TcpServerConfig {

    private final long negotiationTimeout;
    private final int port;
    private final int soTimeout;
    @NonNull
    private final ApplicationContext applicationContext;
    @NonNull
    private final TaskScheduler connectionClosureTaskScheduler;
    @NonNull
    private final ServerNegotiationProcessorFactory negotiationProcessorFactory;
    @NonNull
    private final DataReceiver dataReceiver;
    @NonNull
    private final TaskExecutor ioAcceptorExecutor;
    @NonNull
    private final TaskExecutor ioReaderExecutor;
    // Optional, unlike the collaborators above: it carries no null check, so it may be null and
    // readers must allow for that.
    private final ConnectionCloseListener connectionCloseListener;

    // Lombok's builder calls this package-private constructor, whose generated checks throw
    // NullPointerException on build() when a required collaborator is unset; unset numeric values
    // stay zero.
    @Builder
    TcpServerConfig(final long negotiationTimeout, final int port, final int soTimeout,
                    @NonNull final ApplicationContext applicationContext,
                    @NonNull final TaskScheduler connectionClosureTaskScheduler,
                    @NonNull final ServerNegotiationProcessorFactory negotiationProcessorFactory,
                    @NonNull final DataReceiver dataReceiver,
                    @NonNull final TaskExecutor ioAcceptorExecutor,
                    @NonNull final TaskExecutor ioReaderExecutor,
                    final ConnectionCloseListener connectionCloseListener) {
        this.negotiationTimeout = negotiationTimeout;
        this.port = port;
        this.soTimeout = soTimeout;
        this.applicationContext = applicationContext;
        this.connectionClosureTaskScheduler = connectionClosureTaskScheduler;
        this.negotiationProcessorFactory = negotiationProcessorFactory;
        this.dataReceiver = dataReceiver;
        this.ioAcceptorExecutor = ioAcceptorExecutor;
        this.ioReaderExecutor = ioReaderExecutor;
        this.connectionCloseListener = connectionCloseListener;
    }

}
