package com.ixrerel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple wrapper on a BufferedInputStream, which enables
 * a count of total number of bytes that were read.  It
 * reports mark/reset as unsupported.
 */
public class CountingInputStream extends ExposedBufferedInputStream {

    public CountingInputStream(InputStream source, int bufferSize) {
        super(source, bufferSize);
    }

    int readCount;

    public final int getReadCount()
    {
        return this.readCount;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public synchronized int read() throws IOException
    {
        int c = super.read();
        // The -1 returned at end of stream is not counted.
        if (c >= 0)
            ++this.readCount;
        return c;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException
    {
        int c = super.read(buffer, offset, length);
        // -1 at end of stream and 0 for an empty request leave the count unchanged.
        if (c > 0)
            this.readCount += c;
        return c;
    }

    @Override
    public synchronized long skip(long n) throws IOException
    {
        long c = super.skip(n);
        // BufferedInputStream.skip never returns a negative value, so this only adds.
        this.readCount += c;
        return c;
    }
}
