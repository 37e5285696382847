package com.ixrerel;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Exposes BufferedInputStream's buffer, fill count and read position so callers can work on
 * buffered bytes directly.
 */
public class ExposedBufferedInputStream extends BufferedInputStream {

    public ExposedBufferedInputStream(InputStream in, int limit) {
        super(in, limit);

        /* just pretend we are using mark(), even when we aren't,
         * so we can fiddle with buffer et al. directly, without
         * interference.  we still, here, reserve one full buffer
         * in the stream.
         */
        mark(limit);
    }

    public ExposedBufferedInputStream(InputStream in, byte[] buffer) {
        super(in, 1); // need some valid buffer, use anything to get started

        // Swap in the caller's array. count and pos stay zero, so none of its bytes count as
        // buffered data yet.
        this.buf = buffer;
    }

    public synchronized byte[] getBuffer() {
        return buf;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized int getPosition() {
        return pos;
    }

    @Override
    public synchronized void mark(int limit) {
        // Re-marking at the same position with an equal or smaller limit keeps the existing,
        // larger reservation instead of shrinking it.
        if (limit <= marklimit && markpos == pos) {
            // some part of the mark buffer is already reserved
            return;
        }
        super.mark(limit);
    }
}
