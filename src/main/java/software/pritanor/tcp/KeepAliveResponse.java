/*
 * JSON-serializable keep-alive response with a shared INSTANCE and a fixed toString label.
 */
package software.pritanor.tcp;

public class KeepAliveResponse implements JsonObject {

    private static final String PAYLOAD = "keep_alive_response";
    public static final KeepAliveResponse INSTANCE = new KeepAliveResponse();

    @Override
    public String toString() {
        return PAYLOAD;
    }
}
