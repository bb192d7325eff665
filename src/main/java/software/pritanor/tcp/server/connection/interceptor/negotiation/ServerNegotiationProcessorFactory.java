/*
 * Supplies the negotiation processor for each new server negotiation interceptor.
 */
package software.pritanor.tcp.server.connection.interceptor.negotiation;

public interface ServerNegotiationProcessorFactory {

    ServerNegotiationProcessor get();
}
