/*
 * Declares two operations that take a JsonObject and an accessor returning a JsonObject queue.
 */
package software.pritanor.tcp.client;

import java.util.Queue;

import software.pritanor.tcp.JsonObject;

public interface TcpClient {

    void send(JsonObject message);

    void receive(JsonObject message);

    Queue<JsonObject> getMessageQueue();
}
