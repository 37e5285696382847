package com.ixrerel;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that writes into a caller-supplied
 * buffer and hands that internal buffer out directly from
 * {@link #toByteArray()} instead of a copy.
 */
public class SharedByteArrayOutputStream extends ByteArrayOutputStream
{
    public SharedByteArrayOutputStream(byte[] inputBuf)
    {
        // A write that does not fit makes the parent switch buf to a new, larger array.
        this.buf = inputBuf;
    }

    @Override
    public synchronized byte[] toByteArray()
    {
        // The array is not trimmed; only the first size() bytes are valid.
        return buf;
    }
}
