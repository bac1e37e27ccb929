/*
 * Supplies the connected socket for a host, port and timeout; SshConnection.attach hands this
 * method to the SSH library as its proxy data.
 */
package proxy;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the sockets that SSH connections run over.
 */
public interface ProxyProvider {
    Socket createProxiedSocket(String hostName, int hostPort, int connectTimeout) throws IOException;
}
