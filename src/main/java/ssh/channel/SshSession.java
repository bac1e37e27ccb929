/*
 * Ties channels to one Transport and builds their errors. error returns the exception, leaving the
 * throw to the caller, and tags it with the channel's local number, e.g. "(channel 3)".
 */
package ssh.channel;

import java.io.IOException;

/**
 * An SSH session: its channels send through its transport.
 */
public class SshSession {
    public final Transport transport;

    public SshSession(Transport transport) {
        this.transport = transport;
    }

    public IOException error(String message, Channel channel) {
        return new IOException(message + " (channel " + channel.localId + ")");
    }
}
