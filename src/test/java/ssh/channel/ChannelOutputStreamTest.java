/*
 * Drives ChannelOutputStream against a Channel whose SshSession and Transport write into the
 * in-memory wire buffer, then parses that buffer back into packet payloads to check what the
 * stream sent. Each test sets the peer's window and maximum packet size straight on the channel
 * fields before it builds the stream. The blocking test runs the write on a second thread and
 * grows the window itself under the channel's monitor, as a window adjust from the peer would.
 */
package ssh.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChannelOutputStreamTest {
    final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    final Channel channel = new Channel(new SshSession(new Transport(wire)), 7);

    {
        // The write tests rely on this state letting writes through; the closing test below sets 4
        // and expects writes to fail.
        channel.state = 2;
        // the peer numbers the channel 9; messages are addressed with its number
        channel.remoteId = 9;
    }

    // the payloads of the binary packets written so far (RFC 4253 section 6, cipher "none")
    List<byte[]> payloads() throws IOException {
        List<byte[]> payloads = new ArrayList<>();
        byte[] bytes;
        // The writer thread may still be appending, so locking the stream it writes into takes one
        // whole snapshot.
        synchronized (wire) {
            bytes = wire.toByteArray();
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        while (in.available() > 0) {
            int length = in.readInt();
            int padding = in.readUnsignedByte();
            // With no cipher the block size is 8, so length plus its own 4 bytes is a multiple of
            // 8; the 5-byte EOF payload, for example, gets 6 padding bytes and a length of 12.
            assertEquals(0, (length + 4) % 8);
            assertTrue(padding >= 4);
            // Length counts the padding-length byte, the payload and the padding; nothing is read
            // after the padding, so no MAC bytes may be written.
            byte[] payload = new byte[length - 1 - padding];
            in.readFully(payload);
            in.skipBytes(padding);
            payloads.add(payload);
        }
        return payloads;
    }

    @Test
    public void writeIsSplitToWindowAndPacketSize() throws Exception {
        channel.remoteWindow = 100;
        // 65 less the 25 bytes of header, padding and MAC overhead leaves 40 data bytes a packet
        channel.remoteMaxPacket = 65;
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ChannelOutputStream out = new ChannelOutputStream(channel);
        Thread writer = new Thread(() -> {
            try {
                out.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        long end = System.currentTimeMillis() + 5000;
        while (writer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, writer.getState());
        assertEquals(3, payloads().size());
        synchronized (channel) {
            // Grows the window and wakes the writer; the last 50 bytes go out as 40 and 10, which
            // leaves the window at 0.
            channel.remoteWindow += 50;
            channel.notifyAll();
        }
        writer.join(5000);

        ByteBuffer received = ByteBuffer.allocate(150);
        int[] sizes = {40, 40, 20, 40, 10};
        List<byte[]> payloads = payloads();
        assertEquals(sizes.length, payloads.size());
        for (int i = 0; i < sizes.length; i++) {
            ByteBuffer message = ByteBuffer.wrap(payloads.get(i));
            // Each payload is SSH_MSG_CHANNEL_DATA (94), the peer's channel number, then the data
            // as a length-prefixed string whose bytes the put below copies.
            assertEquals(94, message.get());
            assertEquals(9, message.getInt());
            assertEquals(sizes[i], message.getInt());
            received.put(message);
        }
        assertArrayEquals(data, received.array());
        assertEquals(0, channel.remoteWindow);
    }

    @Test
    public void writeFailsOnceTheChannelIsClosed() {
        channel.remoteWindow = 100;
        channel.remoteMaxPacket = 65;
        ChannelOutputStream out = new ChannelOutputStream(channel);
        channel.closed = true;
        assertThrows(IOException.class, () -> out.write(1));
        channel.state = 4;
        assertThrows(IOException.class, () -> out.write(1));
    }

    @Test
    public void closeSendsOneEof() throws Exception {
        ChannelOutputStream out = new ChannelOutputStream(channel);
        out.close();
        out.close();
        List<byte[]> payloads = payloads();
        assertEquals(1, payloads.size());
        // One SSH_MSG_CHANNEL_EOF (96) to channel 9; the second close sends nothing.
        assertArrayEquals(new byte[]{96, 0, 0, 0, 9}, payloads.get(0));
        assertThrows(IOException.class, () -> out.write(1));
    }
}
