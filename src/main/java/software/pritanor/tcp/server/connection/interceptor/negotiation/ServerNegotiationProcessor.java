/*
 * The strategy behind a server connection's negotiation: it reports whether negotiation is still
 * pending and handles incoming negotiation data for that connection.
 */
package software.pritanor.tcp.server.connection.interceptor.negotiation;

import software.pritanor.tcp.NegotiationData;

public interface ServerNegotiationProcessor {

    boolean isNegotiationRequired();

    void handleNegotiation(NegotiationData negotiationData, ServerNegotiationConnectionInterceptor connection);
}
