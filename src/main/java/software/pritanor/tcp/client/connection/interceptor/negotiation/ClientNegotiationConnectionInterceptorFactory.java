/*
 * Builds one negotiation interceptor per connection from a shared event publisher, a processor
 * obtained from the processor factory on each call, and a sending handler supplied after
 * construction. setTcpSendingMessageHandler must be called before the first getInterceptor call,
 * because the interceptor's constructor rejects a null handler.
 */
package software.pritanor.tcp.client.connection.interceptor.negotiation;

import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

/**
 * Creates a negotiation interceptor with a fresh negotiation processor for each connection.
 */
public class ClientNegotiationConnectionInterceptorFactory
    implements TcpConnectionInterceptorFactory {

  @NonNull
  private final ApplicationEventPublisher eventPublisher;

  @NonNull
  private final ClientNegotiationProcessorFactory negotiationProcessorFactory;


  /**
   * The constructor leaves this null and only the setter fills it, which is why the field cannot
   * be final.
   */
  @NonNull
  private TcpSendingMessageHandler tcpSendingMessageHandler;

  public ClientNegotiationConnectionInterceptorFactory(
      @NonNull ApplicationEventPublisher eventPublisher,
      @NonNull ClientNegotiationProcessorFactory negotiationProcessorFactory) {
    this.eventPublisher = eventPublisher;
    this.negotiationProcessorFactory = negotiationProcessorFactory;

  }

  @Override
  public TcpConnectionInterceptorSupport getInterceptor() {
    // The processor factory is asked again on every call, so connections share a processor only if
    // that factory returns the same instance.
    return ClientNegotiationConnectionInterceptor.builder()
        .applicationEventPublisher(eventPublisher)
        .negotiationProcessor(
            negotiationProcessorFactory.get())
        .tcpSendingMessageHandler(tcpSendingMessageHandler)
        .build();
  }


  public void setTcpSendingMessageHandler(
      @NonNull final TcpSendingMessageHandler tcpSendingMessageHandler) {
    this.tcpSendingMessageHandler = tcpSendingMessageHandler;
  }
}
