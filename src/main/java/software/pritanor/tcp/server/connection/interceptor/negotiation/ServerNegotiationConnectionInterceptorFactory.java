/*
 * Builds a negotiation interceptor for each connection. Each gets a processor from the processor
 * factory, while the event publisher and the sending handler are shared. The sending handler is
 * not a constructor argument; it arrives later through its setter and must be set before the first
 * interceptor is built.
 */
package software.pritanor.tcp.server.connection.interceptor.negotiation;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorFactory;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ServerNegotiationConnectionInterceptorFactory implements TcpConnectionInterceptorFactory {

    @NonNull
    ApplicationEventPublisher eventPublisher;

    @NonNull
    ServerNegotiationProcessorFactory negotiationProcessorFactory;

    /**
     * NonFinal lifts the class-wide final so the setter can assign this field. Until the setter
     * runs the field is null, because the handwritten constructor does no null check on it.
     */
    @NonNull
    @NonFinal
    TcpSendingMessageHandler tcpSendingMessageHandler;

    public ServerNegotiationConnectionInterceptorFactory(@NonNull ApplicationEventPublisher eventPublisher,
                                                         @NonNull ServerNegotiationProcessorFactory negotiationProcessorFactory) {
        this.eventPublisher = eventPublisher;
        this.negotiationProcessorFactory = negotiationProcessorFactory;
    }

    @Override
    public TcpConnectionInterceptorSupport getInterceptor() {
        // A processor is taken from the factory on every call. Its state is per connection only if
        // the factory returns a new instance each time.
        ServerNegotiationProcessor serverNegotiationProcessor = negotiationProcessorFactory.get();
        // The builder's constructor rejects a null handler, so calling this before
        // setTcpSendingMessageHandler throws a NullPointerException.
        return ServerNegotiationConnectionInterceptor.builder()
                .applicationEventPublisher(eventPublisher)
                .negotiationProcessor(serverNegotiationProcessor)
                .tcpSendingMessageHandler(tcpSendingMessageHandler)
                .build();
    }

    public void setTcpSendingMessageHandler(@NonNull final TcpSendingMessageHandler tcpSendingMessageHandler) {
        this.tcpSendingMessageHandler = tcpSendingMessageHandler;
    }
}
