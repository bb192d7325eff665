/*
 * Joins Spring's byte array Serializer and Deserializer into a single contract.
 */
package software.pritanor.tcp;

import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;

public interface PacketSerializer extends Serializer<byte[]>, Deserializer<byte[]> {

}
