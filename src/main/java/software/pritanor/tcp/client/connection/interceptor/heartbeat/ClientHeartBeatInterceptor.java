/*
 * Consumes keep-alive responses arriving on a client TCP connection so that they stop at this
 * interceptor. Every other inbound message is passed on through the interceptor support to the
 * next listener.
 */
package software.pritanor.tcp.client.connection.interceptor.heartbeat;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;

import software.pritanor.tcp.KeepAliveResponse;

public class ClientHeartBeatInterceptor extends TcpConnectionInterceptorSupport {

  private static final Logger log
      = LoggerFactory.getLogger(ClientHeartBeatInterceptor.class);


  /**
   * Create an interceptor for the current connection.
   *
   * @param applicationEventPublisher The publisher.
   */
  public ClientHeartBeatInterceptor(@NonNull ApplicationEventPublisher applicationEventPublisher) {
    super(applicationEventPublisher);
  }

  @Override
  public boolean onMessage(final Message<?> message) {

    // Returning true without calling super swallows the response, so the downstream listener never
    // sees heartbeat replies; they show up only in trace logs.
    if (message.getPayload() instanceof KeepAliveResponse) {
      log.trace("Received keep alive response, connection '{}'",
          this.getConnectionId());

      return true;
    }

    return super.onMessage(message);
  }
}
