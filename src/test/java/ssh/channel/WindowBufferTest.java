/*
 * Checks that WindowBuffer keeps writes in order across fixed-size chunks and holds a writer back
 * at its window size. contents renders every chunk from the read cursor on, the write cursor's
 * chunk only up to its offset, each closed by '|'.
 */
package ssh.channel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WindowBufferTest {

    static String contents(WindowBuffer buffer) {
        StringBuilder text = new StringBuilder();
        for (WindowBuffer.Chunk chunk = buffer.readCursor.chunk; chunk != null; chunk = chunk.next)
            text.append(new String(chunk.data, 0, chunk == buffer.writeCursor.chunk ? buffer.writeCursor.offset : chunk.data.length)).append('|');
        return text.toString();
    }

    @Test
    public void writesLandInOrderAcrossChunks() throws Exception {
        WindowBuffer buffer = new WindowBuffer(null, 4, 100);
        buffer.write("abcdef".getBytes(), 0, 6);
        // Offset 1 and length 4 take only ghij from the array.
        buffer.write("xghijx".getBytes(), 1, 4);
        assertEquals("abcd|efgh|ij|", contents(buffer));
        assertEquals(10, buffer.getWritten());
    }

    @Test
    public void writerBlocksAtTheWindowUntilItGrows() throws Exception {
        WindowBuffer buffer = new WindowBuffer(null, 4, 6);
        Thread writer = new Thread(() -> {
            try {
                buffer.write("0123456789".getBytes(), 0, 10);
            } catch (InterruptedException ignored) {
            }
        });
        writer.start();
        long end = System.currentTimeMillis() + 5000;
        while (writer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, writer.getState());
        assertEquals(6, buffer.getWritten());
        // The writer stopped after 6 bytes; raising the window to 10 under the buffer's lock and
        // notifying lets it write the last 4.
        synchronized (buffer.lock) {
            buffer.windowSize = 10;
            buffer.lock.notifyAll();
        }
        writer.join(5000);
        assertEquals("0123|4567|89|", contents(buffer));
    }
}
