/*
 * A server-side negotiation interceptor that hands its negotiation decisions to a processor. The
 * processor decides whether negotiation is still pending and handles each piece of incoming
 * negotiation data. The event publisher and the sending handler go to the base negotiation
 * interceptor.
 */
package software.pritanor.tcp.server.connection.interceptor.negotiation;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.TcpSendingMessageHandler;

import software.pritanor.tcp.AbstractNegotiationInterceptor;
import software.pritanor.tcp.NegotiationData;

public class ServerNegotiationConnectionInterceptor extends AbstractNegotiationInterceptor {

    @NonNull
    private final ServerNegotiationProcessor negotiationProcessor;

    @Builder
    public ServerNegotiationConnectionInterceptor(@NonNull ApplicationEventPublisher applicationEventPublisher,
                                                  @NonNull ServerNegotiationProcessor negotiationProcessor,
                                                  @NonNull TcpSendingMessageHandler tcpSendingMessageHandler) {
        super(applicationEventPublisher, tcpSendingMessageHandler);
        this.negotiationProcessor = negotiationProcessor;
    }

    @Override
    public boolean isNegotiationRequired() {
        // NegotiationChecker reads this when the timeout fires, so the processor's answer decides
        // whether the connection is closed.
        return negotiationProcessor.isNegotiationRequired();
    }

    @Override
    protected void doHandleNegotiation(NegotiationData negotiationData) {
        // The interceptor passes itself so the processor can act on this same connection.
        negotiationProcessor.handleNegotiation(negotiationData, this);
    }
}
