/*
 * Connection interceptor that swallows ErrorMessage instances, logging them at DEBUG, and passes
 * every other message onward through the inherited onMessage.
 */
package software.pritanor.tcp.connection.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;

public class ErrorLoggingInterceptor extends TcpConnectionInterceptorSupport {

    private static final Logger log = LoggerFactory.getLogger(ErrorLoggingInterceptor.class);

    public ErrorLoggingInterceptor(ApplicationEventPublisher applicationEventPublisher) {
        super(applicationEventPublisher);
    }

    @Override
    public boolean onMessage(Message<?> message) {
        if (message instanceof ErrorMessage) {
            // The payload fills no placeholder. Because it is the last argument, SLF4J prints it
            // as the attached throwable with its stack trace.
            log.debug("Error on connection '{}'", getConnectionId(), ((ErrorMessage) message).getPayload());
            // Returning true without calling super keeps the error from reaching the next
            // listener.
            return true;
        }

        return super.onMessage(message);
    }
}
