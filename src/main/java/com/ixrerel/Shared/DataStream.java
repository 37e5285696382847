/*
 * Abstract base for streams of typed values. Every write is a no-op and every read returns zero or
 * null unless a subclass overrides it, so a subclass implements only the direction it supports.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;
import app.core.ReflectBase;

import java.io.IOException;

public abstract class DataStream extends ReflectBase {
    public String getName() {
        return "";
    }
    
    public void writeDouble(final double value) throws IOException {}
    
    public void writeFloat(final float value) throws IOException {}
    
    public void writeInt(final int value) throws IOException {}
    
    public void writeLong(final long value) throws IOException {}
    
    public void writeBytes(final ByteBlob value) throws IOException {}
    
    public void writeString(final String value) throws IOException {}
    
    public void writeShort(final short value) throws IOException {}
    
    public short getCount() {
        return 0;
    }
    
    public void setCount(final int value) {
        count = value;
    }
    
    public void writeStamp(final long value) throws IOException {} 
    
    public int getSize() {
        return 0;
    }
    
    public long readLong() {
        return 0;
    }
    
    public long readTimestamp() {
        return 0;
    }
    
    public float readFloat() {
        return 0.0f;
    }
    
    public double readDouble() {
        return 0.0f;
    }
    
    public ByteBlob readBytes() {
        return null;
    }
    
    public byte[] getBuffer() {
        // The scratch buffer is allocated once, on first use, at 32768 bytes (512 * 64) and reused
        // by later calls.
        if (buffer == null)
            buffer = new byte[512 * 64];
        return buffer;
    }
    
    int count;
    byte buffer[];
}
