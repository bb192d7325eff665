/*
 * A connection interceptor that performs each outgoing write on a thread pool owned by that
 * connection, while the caller blocks until the write ends. The pool is created when the
 * interceptor is attached to its connection and is shut down when the interceptor closes. So send
 * relies on attachment having happened and close not having run yet. A failure from the pooled
 * write comes back to the caller through the future.
 */
package software.pritanor.tcp.server.connection.interceptor.async;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class AsyncConnectionInterceptor extends TcpConnectionInterceptorSupport {

    private static final Logger log = LoggerFactory.getLogger(AsyncConnectionInterceptor.class);

    /**
     * Set in setTheConnection and reset to null by closeExecutor.
     */
    private ThreadPoolTaskExecutor executor;

    public AsyncConnectionInterceptor(ApplicationEventPublisher applicationEventPublisher) {
        super(applicationEventPublisher);
    }

    @Override
    public void setTheConnection(TcpConnectionSupport theConnection) {
        super.setTheConnection(theConnection);
        executor = new ThreadPoolTaskExecutor();
        // Pool threads are named after host and port, for example "myhost:5000-1", so they can be
        // traced to their connection.
        executor.setThreadNamePrefix(getHostName() + ":" + getPort() + "-");
        executor.initialize();
    }

    @Override
    public void send(Message<?> message) {

        Callable<Void> task = () -> {
            // Runs the wrapped connection's write on the pool thread. Returning null makes the
            // lambda a Callable, so exceptions land in the future.
            super.send(message);
            return null;
        };
        Future<Void> future = executor.submit(task);

        // A failed write is logged at debug and thrown on to the caller, as the connection itself
        // does; a cancelled or interrupted wait is only logged.
        try {
            // Blocking here keeps send synchronous for the caller; only the thread doing the write
            // changes.
            future.get();
        } catch (CancellationException e) {
            log.debug("Sending cancelled", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug("Sending interrupted", e);
        } catch (ExecutionException e) {
            var originalException = e.getCause();
            if (originalException == null) {
                log.debug("Sending failed, execution exception thrown with null cause");
            } else {
                log.debug("Sending failed ", e);
            }
            // A MessagingException from the write is rethrown as is; any other cause, or a null
            // cause, is wrapped together with the message.
            throw originalException instanceof MessagingException ? (MessagingException) originalException
                    : new MessagingException(message, "Sending failed", e);
        }
    }

    @Override
    public void close() {
        // The pool is stopped before the connection closes. closeExecutor does nothing on a second
        // call because the field is already null.
        closeExecutor();
        super.close();
    }

    private void closeExecutor() {
        if (executor != null) {
            log.debug("Closing executor, connection '{}'", this.getConnectionId());
            executor.shutdown();
            executor = null;
        }
    }
}
