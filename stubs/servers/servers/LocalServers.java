package servers;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stands in for the user's servers, on 127.0.0.1: an SSH server (Apache MINA sshd) that takes a
 * password login for one user and allows port forwarding, with a generated host key, and an
 * HTTP CONNECT proxy in front of it.
 */
public class LocalServers implements Closeable {
    public static final String USER = "tunnel";
    public static final String PASSWORD = "secret";

    public final SshServer ssh = SshServer.setUpDefaultServer();
    public final HttpConnectProxy proxy;

    public LocalServers() throws IOException {
        ssh.setHost("127.0.0.1");
        ssh.setPort(0);
        // A new temporary directory per instance means a fresh host key on every run, unlike a
        // server that keeps its key.
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("hostkey.ser")));
        ssh.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.start();
        proxy = new HttpConnectProxy();
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        ssh.stop(true);
    }
}
