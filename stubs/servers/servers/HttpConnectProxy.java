package servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the user's HTTP proxy: a small HTTP CONNECT proxy on 127.0.0.1. It answers each
 * CONNECT with "200 Connection established" and relays bytes both ways, or, while refusal is
 * set, with that status line and closes.
 */
public class HttpConnectProxy implements Closeable {
    public final ServerSocket server;
    /** e.g. "403 Forbidden"; null accepts. */
    public volatile String refusal;

    public HttpConnectProxy() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    void serve(Socket client) throws IOException {
        try (Socket in = client) {
            String[] request = readHead(in.getInputStream()).split(" ");
            OutputStream out = in.getOutputStream();
            // Any method but CONNECT gets 405 here, where a general HTTP proxy would forward a
            // plain request.
            String status = refusal != null ? refusal : request[0].equals("CONNECT") ? null : "405 Method Not Allowed";
            if (status != null) {
                out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            try (Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                daemon(() -> relay(target.getInputStream(), out, in));
                relay(in.getInputStream(), target.getOutputStream(), target);
            }
        }
    }

    // the request line; the headers up to the blank line are read and dropped
    static String readHead(InputStream in) throws IOException {
        // As the headers are dropped, a Proxy-Authorization header is never checked, unlike a
        // proxy that demands a login.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n"))
                return text.split("\r?\n")[0];
        }
        throw new IOException("request ended early");
    }

    static void relay(InputStream in, OutputStream out, Socket other) throws IOException {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } finally {
            other.shutdownOutput();
        }
    }

    interface Task {
        void run() throws IOException;
    }

    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // the peer went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
