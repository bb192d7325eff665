package software.pritanor.tcp.server.connection.interceptor.heartbeat;

import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;

/**
 * Published for each keep-alive request received on a server connection.
 */
public class HearthBeatReceivedEvent extends TcpConnectionEvent {

    public HearthBeatReceivedEvent(TcpConnection connection, String connectionFactoryName) {
        super(connection, connectionFactoryName);
    }
}
