/*
 * Closes a server connection if its negotiation is still unfinished when this check runs.
 * ServerConnectionManager schedules one checker per new connection, to run once after the
 * configured negotiation timeout.
 */
package software.pritanor.tcp.server.connection;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.pritanor.tcp.server.TcpServerConfig;
import software.pritanor.tcp.server.connection.interceptor.negotiation.ServerNegotiationConnectionInterceptor;

@RequiredArgsConstructor
class NegotiationChecker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NegotiationChecker.class);

    @NonNull
    private final TcpServerConfig config;

    @NonNull
    private final ServerNegotiationConnectionInterceptor connection;

    @Override
    public void run() {

        var connectionId = connection.getConnectionId();
        log.debug("Checking connection '{}'", connectionId);

        // Connections already closed, or whose negotiation has finished, are left alone. The
        // timeout is read only for the log message, since the scheduler has already applied the
        // delay.
        if (connection.isOpen() && connection.isNegotiationRequired()) {
            log.warn("Core connection negotiation not completed, timeout '{}'ms, closing connection '{}' ", config.getNegotiationTimeout(), connectionId);
            connection.close();
        }
    }
}
