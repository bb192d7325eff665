/*
 * Writes STX/ETX block frames into one buffer and reads them back in order. The assertions fix the
 * layout for a payload of 2 blocks plus 100 bytes: STX, each full block followed by NULL, the
 * tail, then ETX. Decoding must reject frames that break that layout, and it must tell a clean end
 * of stream apart from a frame that is cut off.
 */
package software.pritanor.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static software.pritanor.tcp.ByteArrayStxEtxBlockSerializer.BLOCK_SIZE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

class ByteArrayStxEtxBlockSerializerTest {

    private final ByteArrayStxEtxBlockSerializer serializer = new ByteArrayStxEtxBlockSerializer();

    private static byte[] payload(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Fills the payload with the letters a to z, repeating, so index 27 holds 'b'.
            bytes[i] = (byte) ('a' + i % 26);
        }
        return bytes;
    }

    private static ByteArrayInputStream stream(byte... bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    void messagesUnderOneBlockExactlyOneBlockAndSeveralBlocksRoundTripBackToBack() throws IOException {
        byte[] small = payload(10);
        byte[] oneBlock = payload(BLOCK_SIZE);
        // Two full blocks plus 100 bytes, so the payload spans three chunks.
        byte[] threeBlocks = payload(2 * BLOCK_SIZE + 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(threeBlocks, out);
        // Copied before the other two frames are written, so framed holds only the three-block
        // frame.
        byte[] framed = out.toByteArray();
        serializer.serialize(small, out);
        serializer.serialize(oneBlock, out);

        // The 4 extra bytes are STX, one NULL after each of the two full blocks, and ETX.
        assertEquals(threeBlocks.length + 4, framed.length);
        // Index 0 holds STX and the data fills indexes 1 to BLOCK_SIZE, so the first NULL sits at
        // 1 + BLOCK_SIZE; that separator shifts the second block by one, which puts the next NULL
        // at 2 + 2 * BLOCK_SIZE.
        assertEquals(ByteArrayStxEtxBlockSerializer.NULL, framed[1 + BLOCK_SIZE]);
        assertEquals(ByteArrayStxEtxBlockSerializer.NULL, framed[2 + 2 * BLOCK_SIZE]);
        ByteArrayInputStream in = stream(out.toByteArray());
        assertArrayEquals(threeBlocks, serializer.deserialize(in));
        assertArrayEquals(small, serializer.deserialize(in));
        assertArrayEquals(oneBlock, serializer.deserialize(in));
        // A clean end between frames yields SoftEndOfStreamException.
        assertThrows(SoftEndOfStreamException.class, () -> serializer.deserialize(in));
    }

    @Test
    void malformedStreamsFail() {
        // STX followed by BLOCK_SIZE + 1 letters, so a letter stands where a NULL must follow the
        // full block.
        byte[] noNullAfterBlock = Arrays.copyOf(new byte[] {ByteArrayStxEtxBlockSerializer.STX}, BLOCK_SIZE + 2);
        Arrays.fill(noNullAfterBlock, 1, BLOCK_SIZE + 2, (byte) 'a');

        // Data arrives before any STX.
        assertThrows(IOException.class, () -> serializer.deserialize(stream((byte) 'a', ByteArrayStxEtxBlockSerializer.ETX)));
        assertThrows(IOException.class, () -> serializer.deserialize(stream(noNullAfterBlock)));
        // The stream ends inside a frame; comparing getClass requires plain IOException, so a cut
        // frame is not reported as a soft end of stream.
        assertEquals(IOException.class, assertThrows(IOException.class,
                () -> serializer.deserialize(stream(ByteArrayStxEtxBlockSerializer.STX, (byte) 'a'))).getClass());
    }
}
