/*
 * Copies an InputStream to an OutputStream in 4 KiB chunks until end of stream and returns the
 * byte count; neither stream is flushed or closed here.
 */
package com.brivirio.messenger.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        // Past Integer.MAX_VALUE bytes the data is still copied in full, but -1 is returned
        // because the count no longer fits an int.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n;
        while ((-1 != (n = input.read(buffer)))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
