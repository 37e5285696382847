/*
 * Discards every byte written and only tallies how many, in count.
 */
package com.ixrerel;

import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    int count;

    public void write(int b)
    {
        ++this.count;
    }

    public void write(byte[] buffer, int offset, int length)
    {
        this.count += length;
    }
}
