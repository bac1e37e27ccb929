/*
 * Frames messages as SSH binary packets and writes each one to the stream; send is synchronized so
 * packets from several threads never interleave.
 */
package ssh.channel;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Writes each message as one SSH binary packet (RFC 4253, section 6): packet length, padding
 * length, payload and random padding, for the cipher and MAC "none".
 */
public class Transport {
    public final OutputStream out;
    public final OutgoingCipher outgoingCipher = OutgoingCipher.NONE;
    public final SecureRandom random = new SecureRandom();

    public Transport(OutputStream out) {
        this.out = out;
    }

    public synchronized void send(byte[] message) throws IOException {
        int blockSize = outgoingCipher.blockSize;
        // at least 4 bytes of padding, and the whole packet a multiple of the block size
        int padding = blockSize - (5 + message.length) % blockSize;
        if (padding < 4) padding += blockSize;
        byte[] packet = new byte[5 + message.length + padding];
        // The length field counts everything after itself: 24 - 4 = 20 in the 10-byte example.
        int packetLength = packet.length - 4;
        // The length is written big-endian, as SSH uint32 values are.
        packet[0] = (byte) (packetLength >> 24);
        packet[1] = (byte) (packetLength >> 16);
        packet[2] = (byte) (packetLength >> 8);
        packet[3] = (byte) packetLength;
        packet[4] = (byte) padding;
        System.arraycopy(message, 0, packet, 5, message.length);
        byte[] paddingBytes = new byte[padding];
        random.nextBytes(paddingBytes);
        System.arraycopy(paddingBytes, 0, packet, 5 + message.length, padding);
        out.write(packet);
        out.flush();
    }
}
