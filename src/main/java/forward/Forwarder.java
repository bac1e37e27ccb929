/*
 * Wraps the ChannelHandle that SshConnection.startForward returns; closing that handle ends the
 * forward.
 */
package forward;

import ssh.channel.ChannelHandle;

/**
 * A local port forward; closing its channel stops it.
 */
public class Forwarder {
    public final ChannelHandle channel;

    public Forwarder(ChannelHandle channel) {
        this.channel = channel;
    }
}
