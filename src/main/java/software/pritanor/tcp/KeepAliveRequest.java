/*
 * JSON-serializable keep-alive request with a shared INSTANCE and a fixed toString label.
 */
package software.pritanor.tcp;

public class KeepAliveRequest implements JsonObject {

    private static final String PAYLOAD = "keep_alive_request";
    public static final KeepAliveRequest INSTANCE = new KeepAliveRequest();

    @Override
    public String toString() {
        return PAYLOAD;
    }

}
