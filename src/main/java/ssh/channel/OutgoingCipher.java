/*
 * Immutable pair of a block size and a MAC; NONE uses block size 8, the smallest the SSH packet
 * format allows, with an empty MAC.
 */
package ssh.channel;

/**
 * The outgoing cipher's block size and MAC, which bound how much data fits in one packet.
 */
public class OutgoingCipher {
    /** Cipher and MAC "none". */
    public static final OutgoingCipher NONE = new OutgoingCipher(8, new byte[0]);

    public final int blockSize;
    public final byte[] mac;

    public OutgoingCipher(int blockSize, byte[] mac) {
        this.blockSize = blockSize;
        this.mac = mac;
    }
}
