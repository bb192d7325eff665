/*
 * Checks the JSON exchange between ClientJsonSerializer and ServerJsonSerializer over STX/ETX
 * framed packets. The client's first message goes out plain and later ones encrypted with its
 * password. The server reads plain until it is given a cryptor with the same password; from then
 * on it decrypts and writes encrypted answers. The server refuses to write before it has a
 * cryptor. Both sides publish a TcpDeserializationExceptionEvent for an unreadable packet. Both
 * serializers publish into one shared event list.
 */
package software.pritanor.tcp.server.connection.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.integration.ip.tcp.serializer.TcpDeserializationExceptionEvent;
import org.springframework.integration.support.json.Jackson2JsonObjectMapper;

import software.pritanor.crypto.DefaultStringCryptor;
import software.pritanor.tcp.ByteArrayStxEtxBlockSerializer;
import software.pritanor.tcp.client.connection.serializer.ClientJsonSerializer;
import software.pritanor.tcp.client.connection.serializer.ClientJsonSerializerFactory;
import software.pritanor.tcp.example.EchoExample.Text;

class ServerJsonSerializerTest {

    /**
     * Shared by both serializers' publishers, so its size counts events from either side.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * The password "key" must match the cryptor later given to the server.
     */
    private final ClientJsonSerializer client = ClientJsonSerializerFactory.builder()
            .encryptionPassword("key")
            .packetSerializer(new ByteArrayStxEtxBlockSerializer())
            .eventPublisher(events::add)
            .jackson2JsonObjectMapper(new Jackson2JsonObjectMapper())
            .build().get();
    private final ServerJsonSerializer server = ServerJsonSerializerFactory.builder()
            .packetSerializer(new ByteArrayStxEtxBlockSerializer())
            .eventPublisher(events::add)
            .jackson2JsonObjectMapper(new Jackson2JsonObjectMapper())
            .build().get();

    /**
     * Deserialized messages are expected to come back as Text.
     */
    private static String text(Object message) {
        return ((Text) message).text;
    }

    @Test
    void clientsFirstMessageIsPlainThenEncryptedAndTheServerReadsBothAndAnswersEncrypted() throws IOException {
        ByteArrayOutputStream toServer = new ByteArrayOutputStream();
        client.serialize(new Text("first"), toServer);
        // The first message's JSON field appears readable in the stream.
        assertTrue(toServer.toString(StandardCharsets.UTF_8).contains("\"text\":\"first\""));
        client.serialize(new Text("second"), toServer);
        // The whole stream text lacks "second", so the second message was written encrypted.
        assertFalse(toServer.toString(StandardCharsets.UTF_8).contains("second"));

        // One stream holds both packets; each deserialize call reads the next framed packet in
        // order.
        ByteArrayInputStream in = new ByteArrayInputStream(toServer.toByteArray());
        assertEquals("first", text(server.deserialize(in)));
        // Set between the two reads: the first packet is read plain, and the second needs the
        // cryptor.
        server.setStringCryptor(DefaultStringCryptor.builder().encryptionPassword("key").build());
        assertEquals("second", text(server.deserialize(in)));

        ByteArrayOutputStream toClient = new ByteArrayOutputStream();
        // Written with the cryptor set above, which the client reads back with its own password.
        server.serialize(new Text("answer"), toClient);
        assertEquals("answer", text(client.deserialize(new ByteArrayInputStream(toClient.toByteArray()))));
    }

    @Test
    void serverRefusesToWriteBeforeItHasACryptor() {
        assertThrows(IllegalStateException.class, () -> server.serialize(new Text("x"), new ByteArrayOutputStream()));
    }

    @Test
    void anUnreadablePacketPublishesADeserializationEventAndThrows() {
        // STX and ETX framing around a body that is not JSON.
        byte[] packet = {0x02, 'n', 'o', 't', 0x03};

        // The server signals this failure as an IOException.
        assertThrows(IOException.class, () -> server.deserialize(new ByteArrayInputStream(packet)));
        // The client signals it as a RuntimeException instead.
        assertThrows(RuntimeException.class, () -> client.deserialize(new ByteArrayInputStream(packet)));
        // Exactly two events, one from each failed read.
        assertEquals(2, events.size());
        events.forEach(event -> assertInstanceOf(TcpDeserializationExceptionEvent.class, event));
    }
}
