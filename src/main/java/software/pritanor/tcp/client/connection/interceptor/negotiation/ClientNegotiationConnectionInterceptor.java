/*
 * Ties a connection's negotiation steps to a pluggable processor. The inherited interceptor logic
 * hands received negotiation data to doHandleNegotiation. Each step is forwarded to the processor
 * together with this interceptor, so the processor can send its replies through it.
 */
package software.pritanor.tcp.client.connection.interceptor.negotiation;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;

import software.pritanor.tcp.AbstractNegotiationInterceptor;
import software.pritanor.tcp.NegotiationData;
import software.pritanor.tcp.client.TcpClient;

public class ClientNegotiationConnectionInterceptor
    extends AbstractNegotiationInterceptor {

  /**
   * When built by the factory, each interceptor gets a processor obtained from its own call to the
   * processor factory.
   */
  @NonNull
  private final ClientNegotiationProcessor negotiationProcessor;

  @Builder
  public ClientNegotiationConnectionInterceptor(@NonNull ApplicationEventPublisher applicationEventPublisher,
                                                @NonNull ClientNegotiationProcessor negotiationProcessor,
                                                @NonNull TcpSendingMessageHandler tcpSendingMessageHandler) {
    super(applicationEventPublisher, tcpSendingMessageHandler);
    this.negotiationProcessor = negotiationProcessor;
  }

  /**
   * The client calls this to open the exchange; the processor receives this interceptor as the
   * sender of its first message.
   */
  public void startNegotiation() {
    negotiationProcessor.startNegotiation(this);
  }

  @Override
  public boolean isNegotiationRequired() {
    return negotiationProcessor.isNegotiationRequired();
  }

  @Override
  protected void doHandleNegotiation(final NegotiationData data) {
    negotiationProcessor.handleNegotiation(data, this);
  }

  /**
   * Passes the client straight to the processor; the interceptor keeps no reference to it.
   */
  public void setTcpClient(TcpClient tcpClient) {
    negotiationProcessor.setTcpClient(tcpClient);
  }
}
