/*
 * Opens the TCP sockets that an SSH connection runs over, either directly or through an HTTP
 * proxy. For a proxy it sends the expanded payload setting and reads the proxy's status line and
 * headers, and it can reject a status other than 200. The stream is left at the first byte after
 * the headers.
 */
package app.tunnel;

import com.alvadex.sslh.MainReceiver;

import io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import proxy.ProxyException;

/**
 * Opens sockets to SSH servers through the HTTP proxy, sending the payload setting first.
 */
public class TunnelSocketFactory {
    public final String proxyHost;
    public final int proxyPort;

    public TunnelSocketFactory(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Returns a socket ready for the SSH banner: with no proxy address it is connected straight to
     * host:port, else to the proxy, which has answered the payload.
     */
    public Socket openSocket(String host, int port, int timeout) throws IOException {
        Socket socket = new Socket();
        // An empty proxy host means no proxy, and the payload is then never sent.
        if (proxyHost.isEmpty()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return socket;
        }
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
        try {
            // The timeout bounds each read of the proxy's reply as well as the connect.
            socket.setSoTimeout(timeout);
            String payload = MainReceiver.expandTemplate((String) MainReceiver.readSetting("payload"), true);
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the expanded payload is sent
            // byte for byte.
            socket.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            // The reply is read up to its blank line, one byte at a time, so that the SSH banner
            // after it stays in the stream.
            InputStream in = socket.getInputStream();
            byte[] line = new byte[2048];
            String statusLine = new String(line, 0, IoUtils.read(in, line), StandardCharsets.ISO_8859_1);
            while (IoUtils.read(in, line) > 0) ;
            if ((Boolean) MainReceiver.readSetting("check_http_response")) {
                // e.g. "HTTP/1.1 403 Forbidden"
                String[] status = statusLine.split(" ", 3);
                // For "HTTP/1.1 200" the split gives two parts and passes; for "HTTP/1.1 OK" the
                // second part is not digits, so the reply is rejected.
                if (status.length < 2 || !status[1].matches("\\d+"))
                    throw new IOException("Bad HTTP Proxy response: " + statusLine);
                if (!status[1].equals("200"))
                    throw new ProxyException(status.length > 2 ? status[2] : "", Integer.parseInt(status[1]));
            }
            // Zero restores blocking reads with no timeout for the SSH traffic that follows.
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException e) {
            // The socket is closed on every failure path, so a caller that gets an exception holds
            // no open socket.
            socket.close();
            throw e;
        } catch (Exception e) {
            socket.close();
            // Other exceptions, such as those from the setting casts, are wrapped so that callers
            // see only IOException.
            throw new IOException(e);
        }
    }
}
