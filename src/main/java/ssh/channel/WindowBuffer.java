package ssh.channel;

/**
 * Buffers incoming data in a growing chain of fixed-size chunks. Writers
 * block while the number of written bytes has reached the window size.
 */
public class WindowBuffer {

    public static final class Chunk {
        public final byte[] data;
        public Chunk next;

        /**
         * Chunks are never resized; more space comes from linking further chunks.
         */
        public Chunk(int blocksize) {
            data = new byte[blocksize];
        }
    }

    public class Cursor {
        public Chunk chunk;
        public int offset;

        /**
         * Returns the free space in the current chunk, moving on to the next
         * chunk (appending one if needed) when the current one is full.
         */
        public final int remaining() {
            final int avail = blockSize - offset;
            if (avail > 0) {
                return avail;
            } else {
                // A chunk already linked beyond a full one is reused before a new one is appended.
                Chunk ch = chunk.next;
                if (ch == null) {
                    ch = new Chunk(blockSize);
                    chunk.next = ch;
                }
                chunk = ch;
                offset = 0;
                return blockSize;
            }
        }

        public Cursor(Chunk chunk, int offset) {
            this.chunk = chunk;
            this.offset = offset;
        }
    }

    public final int blockSize;
    public final Object lock;

    public Cursor writeCursor;

    public Cursor readCursor;
    public int written;
    public int windowSize;
    public boolean closed;

    public WindowBuffer(final Object lock, final int blocksize, final int windowSize) {
        // With no lock given, the buffer synchronizes on itself.
        this.lock = lock == null ? this : lock;
        this.windowSize = windowSize;
        this.blockSize = blocksize;
        Chunk chunk = new Chunk(blocksize);
        // Both cursors start at the first chunk, offset 0, so an empty buffer has them equal.
        this.readCursor = new Cursor(chunk, 0);
        this.writeCursor = new Cursor(chunk, 0);
    }

    public void write(final byte[] data, int start, int len) throws InterruptedException {

        while (len > 0) {

            // Wait for a opening in the window

            int thisBlock;
            synchronized (lock) {
                while (true) {
                    // Math.max keeps a window that has shrunk below written at zero instead of
                    // negative. Example: window 1000, written 900, len 300 gives 100.
                    thisBlock = Math.min(len, Math.max(0, windowSize - getWritten()));
                    if (thisBlock != 0) {
                        break;
                    }
                    lock.wait();
                }
                // Copy data into buffer

                Cursor cursor = writeCursor;
                int toCopy = thisBlock;
                // Holds the source index for this pass; start itself advances only after the whole
                // block is copied.
                int source = start;
                do {
                    // A block may cross chunk boundaries; remaining() moves the cursor to the next
                    // chunk when needed.
                    int thisLen = Math.min(toCopy, cursor.remaining());
                    System.arraycopy(data, source, cursor.chunk.data, cursor.offset, thisLen);
                    cursor.offset += thisLen;
                    toCopy -= thisLen;
                    source += thisLen;
                } while (toCopy > 0);
                start += thisBlock;
                len -= thisBlock;
                written += thisBlock;
                // Wakes every waiter on the lock, whichever condition it is waiting for.
                lock.notifyAll();
            }
        }
    }

    public int getWritten() {
        synchronized (lock) {
            return this.written;
        }
    }

}
