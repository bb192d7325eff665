/*
 * An interceptor that consumes keep-alive requests on a server connection. For each one it
 * publishes a heartbeat event; every other message is passed on unchanged.
 */
package software.pritanor.tcp.server.connection.interceptor.heartbeat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;

import software.pritanor.tcp.KeepAliveRequest;

public class ServerHeartbeatInterceptor extends TcpConnectionInterceptorSupport {

    private static final Logger log = LoggerFactory.getLogger(ServerHeartbeatInterceptor.class);

    public ServerHeartbeatInterceptor(ApplicationEventPublisher applicationEventPublisher) {
        super(applicationEventPublisher);
    }

    @Override
    public boolean onMessage(Message<?> message) {

        // Keep-alive messages stop here: returning true without calling super means later
        // listeners never see them. The event carries this interceptor and the connection factory
        // name.
        if (message.getPayload() instanceof KeepAliveRequest) {
            log.trace("Received keep alive request, connection '{}'", getConnectionId());
            publishEvent(new HearthBeatReceivedEvent(this, getConnectionFactoryName()));
            return true;
        }

        return super.onMessage(message);
    }
}
