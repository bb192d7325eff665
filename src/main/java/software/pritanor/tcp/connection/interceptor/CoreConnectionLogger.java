/*
 * Static helpers that write one INFO line when a connection opens and one when it closes, keyed by
 * connection id. The private constructor blocks instantiation.
 */
package software.pritanor.tcp.connection.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreConnectionLogger {

    private static final Logger log = LoggerFactory.getLogger(CoreConnectionLogger.class);

    private CoreConnectionLogger() {
    }

    public static void logConnect(String connectionId) {
        log.info("Connected '{}'", connectionId);
    }

    public static void logClose(String connectionId) {
        log.info("Closed '{}'", connectionId);
    }
}
