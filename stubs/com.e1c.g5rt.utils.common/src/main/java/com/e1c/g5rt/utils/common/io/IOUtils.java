package com.e1c.g5rt.utils.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Copies the whole input to the output; closes neither.
     *
     * @return the number of bytes copied
     * @throws IOException on a read or write failure
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
