package software.pritanor.tcp.client;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import software.pritanor.tcp.JsonObject;

@Slf4j
@RequiredArgsConstructor
final class MessageSenderTask implements Runnable {

    @NonNull
    private final BlockingDeque<JsonObject> queue;

    @NonNull
    private final SpringTcpClientAdapter springAdapter;

    /**
     * Takes messages from the queue and sends them through the {@link SpringTcpClientAdapter}. A message that fails to
     * be sent is returned to the head of the queue and the task exits.
     */
    @Override
    public void run() {
        log.debug("Running...");

        // enter a blocking loop
        while (true) {
            log.trace("Pooling message");

            JsonObject message = null;
            try {
                // This waits effectively forever. A null result only means the wait expired, and
                // the loop simply polls again.
                message = queue.poll(Integer.MAX_VALUE, TimeUnit.DAYS);

                if (message == null) {
                    continue;
                }

                log.debug("Sending '{}'", message);
                boolean sent = springAdapter.send(message);

                if (sent) {
                    continue;
                }

                log.debug("Failed to send message, returning it to the queue");
                // The message goes back at the head, so order is kept. The run then exits, and the
                // scheduler starts the next run after its delay.
                queue.addFirst(message);
                break;
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the cancelling caller and the executor can observe
                // it.
                Thread.currentThread().interrupt();
                log.debug("Thread has been interrupted, exiting...");
                break;
            } catch (Exception e) {
                log.warn("Exception caught while sending responses", e);
                // The message goes back at the head, as for a failed send. Any other exception ends
                // this run normally, so the scheduler keeps the task and runs it again after its delay.
                if (message != null) {
                    queue.addFirst(message);
                }
                break;
            }

        }
    }
}
