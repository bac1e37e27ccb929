/*
 * Closeable wrapper so that a dynamic port forward can be closed like a stream, for example in
 * try-with-resources; close goes straight to the forwarder.
 */
package ssh.channel;

import com.trilead.ssh2.DynamicPortForwarder;

import java.io.Closeable;
import java.io.IOException;

/**
 * The SOCKS listener of a dynamic port forward; close stops it and frees its port.
 */
public class ChannelHandle implements Closeable {
    public final DynamicPortForwarder forwarder;

    public ChannelHandle(DynamicPortForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void close() throws IOException {
        forwarder.close();
    }
}
