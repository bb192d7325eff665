/*
 * Holds the shared settings for client serializers. Each get call builds a new serializer with its
 * own string cryptor made from the stored password. The unencrypted-first-message flag lives in
 * each serializer, so every serializer obtained here starts by writing one unencrypted message.
 */
package software.pritanor.tcp.client.connection.serializer;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;

import software.pritanor.crypto.DefaultStringCryptor;
import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.PacketSerializer;

public final class ClientJsonSerializerFactory {

  @NonNull
  private final String encryptionPassword;

  @NonNull
  private final PacketSerializer packetSerializer;

  @NonNull
  private final ApplicationEventPublisher eventPublisher;

  @NonNull
  private final Jackson2JsonObjectMapper jackson2JsonObjectMapper;

  /**
   * Building the cryptor here means no cryptor instance is shared between serializers.
   */
  public ClientJsonSerializer get() {
    StringCryptor stringCryptor
        = DefaultStringCryptor.builder()
        .encryptionPassword(encryptionPassword)
        .build();

    return ClientJsonSerializer.builder()
        .stringCryptor(stringCryptor)
        .eventPublisher(eventPublisher)
        .packetSerializer(packetSerializer)
        .jackson2JsonObjectMapper(jackson2JsonObjectMapper)
        .build();
  }


  /**
   * The constructor is package-private, so code outside this package creates the factory through
   * the generated builder.
   */
  @Builder
  ClientJsonSerializerFactory(@NonNull String encryptionPassword,
                              @NonNull PacketSerializer packetSerializer,
                              @NonNull ApplicationEventPublisher eventPublisher,
                              @NonNull Jackson2JsonObjectMapper jackson2JsonObjectMapper) {
    this.encryptionPassword = encryptionPassword;
    this.packetSerializer = packetSerializer;
    this.eventPublisher = eventPublisher;
    this.jackson2JsonObjectMapper = jackson2JsonObjectMapper;
  }

}
