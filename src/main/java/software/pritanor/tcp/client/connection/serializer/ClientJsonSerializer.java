/*
 * Converts JSON objects to and from framed packets for a client connection. Outgoing objects are
 * turned into JSON and encrypted with the string cryptor, except for the first one this instance
 * writes. They are then handed to the packet serializer as UTF-8 bytes. Incoming packets are read
 * by the packet serializer, decoded as UTF-8, decrypted and parsed. Read failures are published as
 * events and then rethrown.
 */
package software.pritanor.tcp.client.connection.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Builder;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;

import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.AbstractSerializerSupport;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.PacketSerializer;

public final class ClientJsonSerializer extends AbstractSerializerSupport implements Serializer<JsonObject>,
    Deserializer<JsonObject> {

  private static final Logger log
      = LoggerFactory.getLogger(ClientJsonSerializer.class);

  private final PacketSerializer packetSerializer;
  private final StringCryptor stringCryptor;

  // the first outgoing message is written unencrypted
  private final AtomicBoolean skipSerializationEncryption = new AtomicBoolean(true);

  @Builder
  public ClientJsonSerializer(@NonNull ApplicationEventPublisher eventPublisher,
                              @NonNull Jackson2JsonObjectMapper jackson2JsonObjectMapper,
                              @NonNull PacketSerializer packetSerializer,
                              @NonNull StringCryptor stringCryptor) {
    super(jackson2JsonObjectMapper, eventPublisher);
    this.packetSerializer = packetSerializer;
    this.stringCryptor = stringCryptor;
  }

  @Override
  public void serialize(JsonObject object, OutputStream outputStream) throws IOException {
    log.trace("Writing '{}'", object);

    // compareAndSet lets exactly one call flip the flag from true to false, so even with
    // concurrent writers only one message goes out unencrypted. Every later write takes the
    // encrypted path.
    if (skipSerializationEncryption.compareAndSet(true, false)) {
      doSerialize(object, outputStream);
    } else {
      doSerializeUsingEncryption(object, outputStream);
    }
  }

  @Override
  public JsonObject deserialize(InputStream inputStream) throws IOException {

    // available() is only an estimate used for logging; the read below may still block until a
    // whole packet arrives.
    log.trace("Available '{}' byte(s) to read", inputStream.available());

    try {
      byte[] rawBytes = packetSerializer.deserialize(inputStream);

      // Every inbound packet is decrypted, including the first, so the unencrypted first message
      // applies to the outbound direction only.
      String json = stringCryptor.decrypt(new String(rawBytes, StandardCharsets.UTF_8));

      return fromJson(json);
    } catch (Exception e) {
      // The failure is published before it is rethrown, so listeners learn of it while the caller
      // still receives the exception.
      publishEvent(e);
      throw e;
    }
  }

  private void doSerialize(final JsonObject object, final OutputStream outputStream)
      throws IOException {
    String json = toJson(object);

    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

    packetSerializer.serialize(bytes, outputStream);
  }

  private void doSerializeUsingEncryption(final JsonObject object, final OutputStream outputStream)
      throws IOException {
    String json = toJson(object);

    String encryptedJson = stringCryptor.encrypt(json);

    // The encrypted text is sent as UTF-8 bytes, matching the UTF-8 decoding used in deserialize.
    final byte[] bytes = encryptedJson.getBytes(StandardCharsets.UTF_8);

    packetSerializer.serialize(bytes, outputStream);
  }
}
