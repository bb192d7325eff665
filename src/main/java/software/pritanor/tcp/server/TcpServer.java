/*
 * Contract for a JSON TCP server: start on a port, stop, send to a connection by id, and receive
 * incoming data.
 */
package software.pritanor.tcp.server;

import software.pritanor.tcp.JsonObject;

public interface TcpServer {

    void startTcpServer(int port) throws TcpServerException;

    void stopTcpServer();

    boolean send(JsonObject data, String connectionId);

    void receive(JsonObject data, String connectionId);
}
