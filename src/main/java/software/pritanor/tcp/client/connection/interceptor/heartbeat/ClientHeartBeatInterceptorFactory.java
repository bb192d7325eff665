/*
 * Supplies a new heartbeat interceptor for each connection, and all of them share the same event
 * publisher.
 */
package software.pritanor.tcp.client.connection.interceptor.heartbeat;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@AllArgsConstructor
public class ClientHeartBeatInterceptorFactory implements TcpConnectionInterceptorFactory {

  @NonNull
  private final ApplicationEventPublisher eventPublisher;

  @Override
  public TcpConnectionInterceptorSupport getInterceptor() {
    // A new instance is needed on every call because an interceptor is bound to a single
    // connection.
    return new ClientHeartBeatInterceptor(eventPublisher);
  }
}
