/*
 * Frames byte arrays between STX and ETX and splits payloads longer than 8192 bytes into blocks
 * separated by one NULL byte. serialize computes the block count, inserts NULL separators only
 * when more than one block is needed, and writes STX, the data and ETX. deserialize reverses this
 * by filling fixed-size buffers, requiring a NULL exactly where each full block ends, and merging
 * the buffers into one array of the counted data bytes.
 */
package software.pritanor.tcp;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

/**
 * A {@code byte[]} serializer handling command split in blocks by STX ETX communication protocol.
 * Same sized data blocks are separated by a NULL (0x00 byte).
 */
public final class ByteArrayStxEtxBlockSerializer implements PacketSerializer {

    private static final Logger log = LoggerFactory.getLogger(ByteArrayStxEtxBlockSerializer.class);

    static final byte NULL = 0x00;
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final int BLOCK_SIZE = 8192; // 8KiB blocks

    @Override
    public void serialize(byte[] bytes, OutputStream outputStream) throws IOException {
        log.trace("Serializing '{}'", bytes.length);
        final int blockCount = getBlockCount(bytes.length);
        // For example, 20000 bytes give 3 blocks and 20002 bytes between STX and ETX, while 8192
        // or fewer bytes, including an empty array, are written unchanged.
        if (blockCount > 1) {
            final byte[] blocks = insertBlockTerminationMarkers(bytes, blockCount);
            write(blocks, outputStream);
        } else {
            write(bytes, outputStream);
        }
    }

    @Override
    public byte[] deserialize(InputStream inputStream) throws IOException {
        log.trace("Deserialize '{}' byte(s) available now", inputStream.available());

        int current = inputStream.read();
        // A -1 before STX means the peer closed cleanly between messages, so this case gets
        // SoftEndOfStreamException rather than a plain IOException.
        if (current < 0) {
            throw new SoftEndOfStreamException("Stream closed between payloads");
        }

        final List<byte[]> blocks = Lists.newArrayList();
        byte[] buffer = new byte[BLOCK_SIZE];

        int count = 0;
        int blockPos = 0;

        if (current != STX) {
            throw new IOException("Expected STX to begin message");
        }

        while ((current = inputStream.read()) != ETX) {
            checkClosure(current);
            // A full buffer must be followed by the NULL separator, which is consumed without
            // being counted as data.
            if (blockPos == BLOCK_SIZE) {
                if (current == NULL) {
                    /* New block */
                    blocks.add(buffer);
                    buffer = new byte[BLOCK_SIZE];
                    blockPos = 0;
                    continue;
                } else {
                    throw new IOException("Byte block termination NULL not found at position: " + count + " Block size: " + BLOCK_SIZE);
                }
            }

            count++;
            buffer[blockPos++] = (byte) current;
        }

        // An empty buffer, as with an empty message, is not added, and mergeBlocks then returns an
        // empty array.
        if (blockPos > 0) {
            blocks.add(buffer);
        }

        return mergeBlocks(blocks, count);
    }

    int getBlockCount(int len) {
        return (int) Math.ceil(len / (double) BLOCK_SIZE);
    }

    private byte[] insertBlockTerminationMarkers(final byte[] bytes, final int blockCount) {
        // There is one separator between each pair of blocks, so the result is blockCount - 1
        // bytes longer.
        final byte[] result = new byte[bytes.length + blockCount - 1];
        int srcPos = 0;
        int destPos = 0;
        // Copies every block except the last in full and follows each with NULL; the remaining
        // bytes, at most BLOCK_SIZE, are copied after the loop.
        for (int i = 1; i < blockCount; i++) {
            System.arraycopy(bytes, srcPos, result, destPos, BLOCK_SIZE);
            srcPos += BLOCK_SIZE;
            destPos += BLOCK_SIZE;
            result[destPos++] = NULL;
        }
        if (srcPos < bytes.length) {
            System.arraycopy(bytes, srcPos, result, destPos, bytes.length - srcPos);
        }
        return result;
    }

    private void write(byte[] bytes, OutputStream outputStream) throws IOException {
        outputStream.write(STX);
        outputStream.write(bytes);
        outputStream.write(ETX);
    }

    private byte[] mergeBlocks(final List<byte[]> blocks, final int readBytes) {
        final byte[] assembledData = new byte[readBytes];
        // Every block except the last is full, and the last supplies readBytes minus the bytes
        // before it: 20000 bytes in 3 blocks copy 8192, 8192 and 3616.
        int dataToCopy = BLOCK_SIZE;
        for (int i = 0; i < blocks.size(); i++) {
            int destPos = i * BLOCK_SIZE;
            if (i + 1 == blocks.size()) {
                dataToCopy = readBytes - destPos;
            }
            System.arraycopy(blocks.get(i), 0, assembledData, destPos, dataToCopy);
        }
        return assembledData;
    }

    private void checkClosure(int current) throws IOException {
        if (current < 0) {
            log.trace("Socket closed during message assembly");
            throw new IOException("Socket closed during message assembly");
        }
    }

}
