package com.adyen.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte-at-a-time stream helpers.
 */
public class SocketUtil {

    /**
     * Reads up to len bytes one byte at a time into b starting at off. Bytes are only stored when b is not null.
     * 
     * @param socket
     * @param b
     * @param off
     * @param len
     * @return 0 if len is not positive, -1 if the first read hits the end of the stream, otherwise the number of
     *         bytes read
     * @throws IOException
     */
    public static int read(InputStream socket, byte[] b, int off, int len) throws IOException {
        int readCount;
        if (len <= 0) {
            return 0; // no method throws IllegalArgumentException exception
        }
        // The caller must keep off + len within b. A null b reads and discards the bytes.
        int tmp = socket.read();
        if (tmp != -1) {
            if (b != null) {
                b[off] = (byte) tmp;
            }
        } else {
            return -1;
        }

        for (readCount = 1; readCount < len; readCount++) {
            tmp = socket.read();
            if (tmp != -1) {
                if (b != null) {
                    b[off + readCount] = (byte) tmp;
                }
            } else {
                // End of stream mid-way returns a short count, not -1.
                return readCount;
            }
        }
        return len;
    }
}
