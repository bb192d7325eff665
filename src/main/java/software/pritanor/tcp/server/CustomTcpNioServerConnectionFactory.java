/*
 * Builds a TCP NIO server connection factory whose serializer and deserializer getters both return
 * serializerFactory.get(). The same JSON serializer type therefore encodes outgoing messages and
 * decodes incoming ones. The Lombok builder and constructor reject a null serializerFactory.
 */
package software.pritanor.tcp.server;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.connection.TcpNioServerConnectionFactory;

import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializerFactory;

public final class CustomTcpNioServerConnectionFactory extends TcpNioServerConnectionFactory {

    private final ServerJsonSerializerFactory serializerFactory;

    @Builder
    CustomTcpNioServerConnectionFactory(int port,
                                        @NonNull ServerJsonSerializerFactory serializerFactory) {
        super(port);
        this.serializerFactory = serializerFactory;
    }

    @Override
    public @NonNull Serializer<?> getSerializer() {
        return this.serializerFactory.get();
    }

    @Override
    public @NonNull Deserializer<?> getDeserializer() {
        return this.serializerFactory.get();
    }

}
