/*
 * Turns JSON objects into packets for a server connection and back. Outgoing objects become JSON,
 * are encrypted with the current StringCryptor and are written through the PacketSerializer.
 * Incoming packets take the reverse path. The cryptor slot and the first-message flag are atomics
 * shared by reads and writes. setStringCryptor must run before any serialize call and before the
 * second incoming message is read, or an IllegalStateException is thrown.
 */
package software.pritanor.tcp.server.connection.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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

public class ServerJsonSerializer extends AbstractSerializerSupport
		implements Serializer<JsonObject>, Deserializer<JsonObject> {

	private static final Logger log = LoggerFactory.getLogger(ServerJsonSerializer.class);

	@NonNull
	private final PacketSerializer packetSerializer;

	@NonNull
	private final AtomicReference<StringCryptor> stringCryptorRef = new AtomicReference<>();

	// The first incoming message is read as plain JSON, every later one is decrypted
	private final AtomicBoolean skipDeserializationEncryption = new AtomicBoolean(true);

	@Builder
	public ServerJsonSerializer(@NonNull ApplicationEventPublisher eventPublisher,
	                            @NonNull Jackson2JsonObjectMapper jackson2JsonObjectMapper,
	                            @NonNull PacketSerializer packetSerializer) {
		super(jackson2JsonObjectMapper, eventPublisher);
		this.packetSerializer = packetSerializer;
	}

	@Override
	public void serialize(JsonObject object, OutputStream outputStream) throws IOException {
		log.trace("Serializing '{}'", object);
		// Refusing to write without a cryptor means outgoing data is never sent as plain JSON; the
		// encrypted text is then encoded as UTF-8 and framed by the packet serializer.
		if (stringCryptorRef.get() == null) {
			throw new IllegalStateException("String cryptor must not be null");
		}
		String json = toJson(object);
		String encryptedJson = stringCryptorRef.get().encrypt(json);
		byte[] bytes = encryptedJson.getBytes(StandardCharsets.UTF_8);
		packetSerializer.serialize(bytes, outputStream);
	}

	@Override
	public JsonObject deserialize(InputStream inputStream) throws IOException {
		log.trace("Available '{}' byte(s) to read", inputStream.available());
		try {
			// compareAndSet flips the flag exactly once, so only one call takes the plain path,
			// even when reads run concurrently.
			if (skipDeserializationEncryption.compareAndSet(true, false)) {
				return doDeserialize(inputStream);
			} else {
				return doDeserializeUsingEncryption(inputStream);
			}
		} catch (Exception e) {
			// Any failure, including a missing cryptor, is passed to the inherited publishEvent
			// and then rethrown unchanged.
			publishEvent(e);
			throw e;
		}
	}

	/**
	 * Passing null empties the slot, so later serialize calls and encrypted reads throw
	 * IllegalStateException.
	 */
	public void setStringCryptor(StringCryptor stringCryptor) {
		log.debug("Setting data cryptor");
		stringCryptorRef.set(stringCryptor);
	}

	private JsonObject doDeserialize(InputStream inputStream) throws IOException {
		byte[] rawBytes = packetSerializer.deserialize(inputStream);
		return fromJson(new String(rawBytes, StandardCharsets.UTF_8));
	}

	private JsonObject doDeserializeUsingEncryption(InputStream inputStream) throws IOException {
		if (stringCryptorRef.get() == null) {
			throw new IllegalStateException("String cryptor must not be null");
		}
		byte[] rawBytes = packetSerializer.deserialize(inputStream);
		// This mirrors serialize in reverse: the packet bytes are decoded as UTF-8, decrypted,
		// then parsed.
		String json = stringCryptorRef.get().decrypt(new String(rawBytes, StandardCharsets.UTF_8));
		return fromJson(json);
	}


}
