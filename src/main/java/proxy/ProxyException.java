package proxy;

import java.io.IOException;

// Represents an error response from an HTTP proxy.
public class ProxyException extends IOException {
    public ProxyException(String message, int code) {
        // For example, message "Forbidden" with code 403 gives "HTTP Proxy Error (403 Forbidden)".
        super("HTTP Proxy Error (" + code + " " + message + ")");
    }
}
