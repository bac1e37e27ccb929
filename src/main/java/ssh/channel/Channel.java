/*
 * Mutable record of one channel, created with its session and local number. state, remoteId, the
 * peer's window and packet limit, and closed start at zero or false, and the code that drives the
 * channel sets them.
 */
package ssh.channel;

/**
 * One SSH channel of a session. localId is our channel number and remoteId the peer's, which
 * addresses the messages sent on the channel. state is 2 while the channel is open and 4 once it
 * is closed; remoteWindow and remoteMaxPacket are the peer's limits, and writers wait on the
 * channel until the window grows.
 */
public class Channel {
    public final SshSession session;
    public final Object lock = new Object();
    public int state;
    public int localId;
    public int remoteId;
    public long remoteWindow;
    public int remoteMaxPacket;
    public boolean closed;

    public Channel(SshSession session, int localId) {
        this.session = session;
        this.localId = localId;
    }
}
