package software.pritanor.tcp.client.connection.interceptor.negotiation;

import software.pritanor.tcp.NegotiationData;
import software.pritanor.tcp.client.TcpClient;

/**
 * Holds the negotiation state of one connection. The interceptor factory obtains one for each
 * interceptor and forwards all negotiation calls to it.
 */
public interface ClientNegotiationProcessor {

  boolean isNegotiationRequired();

  /**
   * Handles received negotiation data.
   *
   * @param data              The data.
   * @param negotiationSender The interceptor of the connection.
   */
  void handleNegotiation(NegotiationData data, ClientNegotiationConnectionInterceptor negotiationSender);

  /**
   * Starts the negotiation.
   *
   * @param negotiationSender The interceptor of the connection.
   */
  void startNegotiation(ClientNegotiationConnectionInterceptor negotiationSender);

  void setTcpClient(TcpClient tcpClient);
}
