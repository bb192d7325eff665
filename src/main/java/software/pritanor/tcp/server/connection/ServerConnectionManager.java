/*
 * Sets up the negotiation timeout for each new server connection. It pairs a one-shot trigger set
 * to the configured timeout with a NegotiationChecker for that connection. Both go to the
 * connection-closure scheduler taken from the config.
 */
package software.pritanor.tcp.server.connection;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;

import software.pritanor.tcp.server.TcpServerConfig;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationConnectionInterceptor;

@RequiredArgsConstructor
public class ServerConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(ServerConnectionManager.class);

    @NonNull
    private final TcpServerConfig config;

    public void onNewConnection(ServerNegotiationConnectionInterceptor connection) {
        log.debug("Scheduling negotiation timeout check for connection '{}'", connection.getConnectionId());
        // The delay starts at this call, so a timeout of 3000 runs the check about three seconds
        // after the connection arrives.
        Trigger trigger = new OneShotTrigger(config.getNegotiationTimeout());
        Runnable task = new NegotiationChecker(config, connection);
        config.getConnectionClosureTaskScheduler()
                .schedule(task, trigger);
    }
}
