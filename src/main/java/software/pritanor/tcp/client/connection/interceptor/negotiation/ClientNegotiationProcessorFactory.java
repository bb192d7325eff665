/*
 * Supplies the negotiation processor given to each new connection interceptor.
 */
package software.pritanor.tcp.client.connection.interceptor.negotiation;

public interface ClientNegotiationProcessorFactory {

  ClientNegotiationProcessor get();

}
