/*
 * Holds the three shared dependencies and builds a new ServerJsonSerializer on each get call. Each
 * serializer then has its own first-message flag and cryptor slot while reusing the same
 * publisher, mapper and packet serializer. The all-args constructor is package-private, so outside
 * callers go through the builder.
 */
package software.pritanor.tcp.server.connection.serializer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;

import software.pritanor.tcp.PacketSerializer;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class ServerJsonSerializerFactory {

	@NonNull
	private final ApplicationEventPublisher eventPublisher;

	@NonNull
	private final Jackson2JsonObjectMapper jackson2JsonObjectMapper;

	@NonNull
	private final PacketSerializer packetSerializer;

	/**
	 * Each call returns a fresh instance, so no serializer state leaks between callers.
	 */
	public ServerJsonSerializer get() {
		return ServerJsonSerializer.builder()
				.eventPublisher(eventPublisher)
				.packetSerializer(packetSerializer)
				.jackson2JsonObjectMapper(jackson2JsonObjectMapper)
				.build();
	}
}
