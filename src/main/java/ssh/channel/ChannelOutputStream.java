package ssh.channel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Sends a channel's outgoing data as SSH_MSG_CHANNEL_DATA messages, splitting writes to fit the
 * remote window and packet size.
 */
public final class ChannelOutputStream extends OutputStream {

    public boolean closed = false;
    public Channel channel;
    public byte[] singleByte;

    public ChannelOutputStream(Channel channel) {
        this.channel = channel;
        this.singleByte = new byte[1];
    }

    /**
     * Nothing is buffered here, so flushing only checks that the stream is still open.
     */
    @Override
    public void flush() throws IOException {
        if (closed) {
            throw new IOException("This OutputStream is closed.");
        }
    }

    /**
     * Closes the stream and, while the channel is still open, sends an EOF
     * message for it.
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            // Set before anything else so that a second close does nothing, even when no EOF was
            // sent.
            closed = true;
            final Channel channel = this.channel;
            final SshSession session = channel.session;
            byte[] eofMessage = new byte[5];
            // The EOF message is built under the channel monitor but sent under channel.lock, so
            // state is read and the send ordered by two separate locks.
            synchronized (channel) {
                // 2 = channel open
                if (channel.state != 2) {
                    return;
                }
                // SSH_MSG_CHANNEL_EOF
                eofMessage[0] = 96;
                // The peer's channel number, big-endian, follows the message type byte: 5 bytes in
                // total.
                eofMessage[1] = (byte) (channel.remoteId >> 24);
                eofMessage[2] = (byte) (channel.remoteId >> 16);
                eofMessage[3] = (byte) (channel.remoteId >> 8);
                eofMessage[4] = (byte) (channel.remoteId);
            }

            synchronized (channel.lock) {
                if (channel.closed) {
                    return;
                }
                session.transport.send(eofMessage);
            }
        }
    }

    /**
     * Write a single byte
     *
     * @throws IOException
     */
    @Override
    public void write(int data) throws IOException {
        // Reuses one array so single-byte writes allocate nothing.
        byte[] singleByte = this.singleByte;
        singleByte[0] = (byte) data;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * Writes the bytes to <code>channel</code>. Blocks while the remote window
     * is exhausted.
     *
     * @param buffer
     *            the data to send
     * @param offset
     *            start copying at this offset
     * @param len
     *            number of bytes to copy
     * @throws IOException
     */
    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {

        if (closed) {
            throw new IOException("This OutputStream is closed.");
        }
        if (buffer == null) {
            throw new NullPointerException();
        } else if ((offset < 0) || (len < 0) || (offset + len > buffer.length) || (offset + len < 0) || (offset > buffer.length)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        final Channel channel = this.channel;
        final SshSession session = channel.session;

        int thisBlock;
        byte[] dataMessage = null;

        while (len > 0) {
            synchronized (channel) {
                // Each wakeup rechecks the state first, so a channel closed while waiting throws
                // instead of sending.
                while (true) {
                    // 4 = channel closed, 2 = channel open
                    if (channel.state == 4) {
                        throw session.error("SSH channel is closed", channel);
                    } else if (channel.state != 2) {
                        throw new IOException("SSH channel in strange state. (" + channel.state + ")");
                    }
                    if (channel.remoteWindow == 0) {
                        try {
                            channel.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    } else {
                        break;
                    }
                }

                // remoteWindow is compared as a wider value, so the cast only happens once it is
                // known to be below len.
                thisBlock = (channel.remoteWindow < len) ? (int) channel.remoteWindow : len;

                int remoteMaxPacket = channel.remoteMaxPacket;
                // even though the channel window is packet aware, we still need to limit
                // the size to the maximum packet size minus message header, padding and MAC.
                OutgoingCipher cipher = session.transport.outgoingCipher;
                // Example: blockSize 16, MAC 20 bytes gives 15 + 9 + 20 + 9 = 53, so a
                // remoteMaxPacket of 32768 allows 32715 data bytes.
                remoteMaxPacket -= (cipher.blockSize - 1 + 9 + cipher.mac.length + 9);

                // If the overhead uses up the whole packet, one byte is still sent so the loop
                // keeps progressing.
                if (remoteMaxPacket <= 0) {
                    thisBlock = 1;
                } else if (thisBlock > remoteMaxPacket) {
                    thisBlock = remoteMaxPacket;
                }

                // The window is used up before the send, while the channel monitor is still held.
                channel.remoteWindow -= thisBlock;
                // 9-byte header: type, the peer's channel number, data length, each multi-byte field
                // big-endian.
                dataMessage = new byte[thisBlock + 9];
                // SSH_MSG_CHANNEL_DATA
                dataMessage[0] = 94;
                dataMessage[1] = (byte) (channel.remoteId >> 24);
                dataMessage[2] = (byte) (channel.remoteId >> 16);
                dataMessage[3] = (byte) (channel.remoteId >> 8);
                dataMessage[4] = (byte) (channel.remoteId);
                dataMessage[5] = (byte) (thisBlock >> 24);
                dataMessage[6] = (byte) (thisBlock >> 16);
                dataMessage[7] = (byte) (thisBlock >> 8);
                dataMessage[8] = (byte) (thisBlock);
                System.arraycopy(buffer, offset, dataMessage, 9, thisBlock);
            }

            synchronized (channel.lock) {
                if (channel.closed) {
                    throw session.error("SSH channel is closed", channel);
                }
                session.transport.send(dataMessage);
                // offset and len advance only after the send returns, so a failed send leaves them
                // unchanged.
                offset += thisBlock;
                len -= thisBlock;
            }
        }
    }
}
