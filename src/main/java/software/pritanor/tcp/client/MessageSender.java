/*
 * Buffers outgoing JSON messages in an unbounded deque and drains them on a scheduler thread
 * through the Spring adapter. start schedules one MessageSenderTask with a 500 ms fixed delay.
 * That task blocks on the deque, and when a send fails it puts the message back at the head and
 * returns, so the scheduler retries after the delay. stop cancels the task with an interrupt, and
 * close shuts the scheduler down.
 */
package software.pritanor.tcp.client;

import com.google.common.collect.Queues;

import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Future;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.KeepAliveRequest;

@Slf4j
final class MessageSender {

    /**
     * Shared with the task and returned by getQueue, so callers and the task act on the same live
     * deque.
     */
    private final BlockingDeque<JsonObject> queue = Queues.newLinkedBlockingDeque();
    private final SpringTcpClientAdapter springAdapter;
    private final Object lifecycleMonitor = new Object();

    private final ThreadPoolTaskScheduler taskScheduler;
    private Future<?> task;

    MessageSender(@NonNull SpringTcpClientAdapter springAdapter) {
        this.springAdapter = springAdapter;

        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("msg-sender-");
        scheduler.initialize();
        taskScheduler = scheduler;
    }

    /**
     * Ordinary messages go to the tail in arrival order. An argument whose static type is
     * KeepAliveRequest picks the more specific overload below instead.
     */
    void add(JsonObject message) {
        log.debug("Adding to queue '{}", message);

        queue.add(message);
    }

    /**
     * Add the parameter to the queue head, if the queue is empty.
     *
     * @param keepAliveRequest parameter
     */
    public void add(KeepAliveRequest keepAliveRequest) {
        // Example: with two messages queued, the keep-alive is dropped; with none queued, it
        // becomes the only entry.
        if (queue.isEmpty()) {
            log.debug("Adding keep-alive to the head of the queue");
            queue.addFirst(keepAliveRequest);
        } else {
            log.debug("Skipping sending keep-alive, queue is not empty");
        }
    }

    public Queue<JsonObject> getQueue() {
        return queue;
    }

    /**
     * Start sending data from the internal queue to the application server.
     */
    public void start() {
        log.debug("Starting message sender task for every 100ms");
        synchronized (lifecycleMonitor) {
            if (task != null) {
                log.debug("Message sender task already running");
                return;
            }

            MessageSenderTask messageSenderTask = new MessageSenderTask(queue, springAdapter);
            // With a fixed delay, the next run starts 500 ms after the previous run returns. For
            // this task, a run returns only after a failed send, an exception or an interrupt.
            task = taskScheduler.scheduleWithFixedDelay(messageSenderTask, 500L);
        }
    }

    /**
     * Stop sending from queue to the application server. If the task is already running, it is interrupted.
     */
    public void stop() {
        log.debug("Stopping message sender task");
        synchronized (lifecycleMonitor) {
            if (task == null) {
                log.debug("Message sender task not started");
                return;
            }

            // The interrupt wakes the task from its blocking poll so it exits. Clearing task lets
            // a later start schedule a fresh one, and queued messages stay in the deque.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Shuts down the message sender task scheduler.
     */
    public void close() {
        log.debug("Shutting down");
        synchronized (lifecycleMonitor) {
            taskScheduler.shutdown();
        }
    }
}
