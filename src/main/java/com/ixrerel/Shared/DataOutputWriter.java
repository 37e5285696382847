/*
 * DataStream that forwards each write to a java.io.DataOutput, so values use that interface's
 * big-endian encoding and strings use its modified UTF-8 form.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;

import java.io.DataOutput;
import java.io.IOException;

public class DataOutputWriter extends DataStream {
    public DataOutputWriter(final DataOutput target) {
        this.out = target;
    }
    
    public void writeDouble(final double value) throws IOException {
        out.writeDouble(value);
    }
    
    public void writeFloat(final float value) throws IOException {
        out.writeFloat(value);
    }
    
    public void writeInt(final int value) throws IOException {
        out.writeInt(value);
    }
    
    public void writeLong(final long value) throws IOException {
        out.writeLong(value);
    }
    
    public void writeBytes(final ByteBlob value) throws IOException {
        final int len = value.getLength();
        // Byte blobs are length-prefixed with a 4-byte int followed by the bytes, so an empty blob
        // writes only the int 0.
        out.writeInt(len);
        if (len > 0)
            out.write(value.getBytes(), 0, len);
    }
    
    public void writeString(final String value) throws IOException {
        out.writeUTF(value);
    }
    
    public void writeShort(final short value) throws IOException {
        out.writeShort(value);
    }
    
    public void writeStamp(final long value) throws IOException {
        // Stamps are written as a plain 8-byte long.
        out.writeLong(value);
    }

    final DataOutput out;
}
