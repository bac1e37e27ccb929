/*
 * Wraps a Trilead SSH Connection. attach routes its socket creation through a ProxyProvider and
 * must come before connect, connect runs key exchange with host-key checks, and
 * authenticatePassword logs in. A connection monitor added in the constructor passes a lost
 * connection on to listener. The monitor and authenticatePassword use this object's lock for
 * listener and authenticated.
 */
package proxy;

import com.trilead.ssh2.Connection;

import forward.Forwarder;

import java.io.IOException;
import java.net.InetSocketAddress;

import ssh.channel.ChannelHandle;

/**
 * An SSH client connection. Its sockets come from a ProxyProvider and a lost connection is
 * reported to its listener.
 */
public class SshConnection {
    public final Connection connection;
    public ConnectionListener listener;
    public boolean authenticated;

    public SshConnection(String host, int port) {
        connection = new Connection(host, port);
        // Inside the lambda, this is the SshConnection, so listener is read under the same lock
        // that authenticatePassword uses. The callback runs after the lock is released, so a
        // listener may call back into this object.
        connection.addConnectionMonitor(reason -> {
            ConnectionListener connectionListener;
            synchronized (this) {
                connectionListener = listener;
            }
            if (connectionListener != null) connectionListener.onError(reason);
        });
    }

    public void attach(ProxyProvider provider) {
        connection.setProxyData(provider::createProxiedSocket);
    }

    public void setCompression(boolean compression) throws IOException {
        connection.setCompression(compression);
    }

    public void connect(SessionListener sessionListener, int connectTimeout, int kexTimeout) throws IOException {
        connection.connect(sessionListener::verifyHostKey, connectTimeout, kexTimeout);
    }

    public void ping() throws IOException {
        connection.ping();
    }

    public boolean isAuthMethodAvailable(String username, String method) throws IOException {
        return connection.isAuthMethodAvailable(username, method);
    }

    public boolean authenticatePassword(String username, String password) throws IOException {
        // Only the latest attempt's outcome is kept: a failed second try sets authenticated back
        // to false.
        boolean success = connection.authenticateWithPassword(username, password);
        synchronized (this) {
            authenticated = success;
        }
        return success;
    }

    /**
     * Opens a SOCKS listener on 127.0.0.1:port whose connections go through the SSH server. The
     * forwarder starts a thread for each connection, so the thread count is not used.
     */
    public Forwarder startForward(int port, int threads) throws IOException {
        // The listener is bound to loopback, so only connections from this device reach it.
        return new Forwarder(new ChannelHandle(
                connection.createDynamicPortForwarder(new InetSocketAddress("127.0.0.1", port))));
    }

    public void close() {
        connection.close();
    }
}
