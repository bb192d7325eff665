package software.pritanor.tcp.client;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Future;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Sends keep-alives through underlying {@link SpringTcpClientAdapter} per configured intervals.
 */
@Slf4j
public final class HeartbeatSender {

    /**
     * Keep-alive interval
     */
    private final int keepAliveInterval;

    /**
     * Heartbeat task scheduler, holding the task queue.
     */
    private final ThreadPoolTaskScheduler taskScheduler;

    /**
     * Underlying SpringTcpClientAdapter. Used to send data through to the app-server.
     */
    private final SpringTcpClientAdapter tcpClientAdapter;

    /**
     * An intrinsic object lock.
     */
    private final Object lifecycleMonitor = new Object();

    /**
     * Registered task but not necessarily running.
     */
    private Future<?> task;

    /**
     * The scheduler is initialized here, so start can schedule right away.
     */
    HeartbeatSender(int keepAliveInterval, @NonNull SpringTcpClientAdapter tcpClientAdapter) {
        this.keepAliveInterval = keepAliveInterval;
        this.tcpClientAdapter = tcpClientAdapter;

        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("heartbeat-");
        scheduler.initialize();
        taskScheduler = scheduler;
    }

    /**
     * Start sending heartbeats periodically.
     */
    public void start() {
        log.debug("Scheduling heartbeats every '{}'ms", keepAliveInterval);
        synchronized (lifecycleMonitor) {
            // A second start while a task is registered does nothing, so heartbeats are never
            // scheduled twice.
            if (task != null) {
                log.debug("Heartbeat task already running");
                return;
            }

            HeartbeatSenderTask heartbeatSenderTask = new HeartbeatSenderTask(tcpClientAdapter);

            // @formatter:off
            final Date startTime = Date
                    .from(Instant
                            .now()
                            .plusMillis(keepAliveInterval)
                    );
            // @formatter:on

            task = taskScheduler
                    .scheduleWithFixedDelay(
                            heartbeatSenderTask,
                            startTime,
                            keepAliveInterval
                    );
        }
    }

    /**
     * If running, stop sending heartbeats.
     */
    public void stop() {
        log.debug("Stopping heartbeats");
        synchronized (lifecycleMonitor) {
            if (task == null) {
                log.debug("Heartbeat task not started");
                return;
            }

            // cancel(true) interrupts a send in progress. Clearing task lets start schedule again.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Shuts down the heartbeat task scheduler.
     */
    public void close() {
        log.debug("Shutting down ");
        synchronized (lifecycleMonitor) {
            // After shutdown the scheduler accepts no new tasks, so start cannot run after close.
            taskScheduler.shutdown();
        }
    }
}
