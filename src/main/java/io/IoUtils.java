/*
 * Reads lines ending in CR LF or LF from a stream one byte at a time, so nothing after the line
 * end is consumed.
 */
package io;

import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    /**
     * Reads one line, ending in CR LF or LF, into the buffer and returns its length without the
     * line end. The end of the stream before a line end is an IOException.
     */
    public static int read(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Premature connection close");
            }
            // The check comes before the store, so a line of exactly buffer.length bytes fits and
            // one more byte throws.
            if (length == buffer.length) {
                throw new IOException("Line longer than " + buffer.length + " bytes");
            }
            buffer[length++] = (byte) c;
        }
        // For example, "HTTP/1.1 200 OK\r\n" returns 15, and a bare "\r\n" or "\n" returns 0,
        // which callers use to find the end of headers.
        return length > 0 && buffer[length - 1] == '\r' ? length - 1 : length;
    }
}
