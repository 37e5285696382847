package com.ixrerel;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Buffered DataOutput that can frame chunks. beginChunk reserves four bytes at index 0, the buffer
 * grows instead of writing out while the chunk is open, and endChunk stores the big-endian length
 * there. The finished chunk stays buffered until the next drain or flush.
 */
public class ChunkedDataOutputStream extends FilterOutputStream implements DataOutput
{

    /**
     * The internal buffer where data is stored.
     */
    protected byte[] buffer;

    /**
     * The number of valid bytes in the buffer; elements
     * <tt>buffer[0]</tt> through <tt>buffer[count-1]</tt> contain valid
     * byte data.
     */
    protected int count;

    /**
     * True until the initial length has been populated.
     */
    protected boolean lengthPending;

    /**
     * Creates a new data output stream to write data to the
     * specified underlying output stream, buffering up to
     * <code>limit</code> bytes.
     *
     * @param   out   the underlying output stream, to be saved for later
     *                use.
     * @see     java.io.FilterOutputStream#out
     */
    public ChunkedDataOutputStream(OutputStream out, int limit)
    {
        super(out);
        // The buffer size must be positive.
        if (limit <= 0)
            throw new IllegalArgumentException();
        buffer = new byte[limit];
    }

    /**
     * Computes the modified UTF-8 encoded length of a string.
     */
    long utfLength(String str)
    {
        // Example: 'A' counts 1, U+00E9 counts 2, U+20AC counts 3, and U+0000 counts 2 because
        // modified UTF-8 encodes it in two bytes. The long total cannot overflow.
        int strlen = str.length();
        long utflen = 0;
        int c;

        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            }
            else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        return utflen;
    }

    /**
     * Begin a length-controlled chunk.
     */
    public synchronized void beginChunk() throws IOException
    {
       // Drain earlier bytes so the chunk starts at index 0, where endChunk writes its length.
       // Call only after endChunk: an open chunk would be written out with its length bytes not
       // yet set.
       if (this.count > 0)
           this.out.write(this.buffer, 0, this.count);

       // Bytes 0 to 3 keep their old contents until endChunk overwrites them.
       this.count = 4;
       this.lengthPending = true;
    }

    /**
     * Makes room for <code>increment</code> more bytes: while a chunk
     * is open the buffer grows, otherwise the buffered bytes are
     * written out first.
     */
    public synchronized void ensureCapacity(int increment) throws IOException
    {
        int newest = this.count + increment;

        if (newest <= this.buffer.length)
            return;

        // An open chunk must stay contiguous from index 0. The buffer grows to exactly the needed
        // size and nothing is written out.
        if (this.lengthPending) {
            byte[] tmp = new byte[newest];
            System.arraycopy(this.buffer, 0, tmp, 0, this.count);
            this.buffer = tmp;
        }
        else {
            // Outside a chunk, drain instead. An item larger than the whole buffer replaces it
            // with one of exactly that size, which stays as the buffer. For example, with a
            // 512-byte buffer, a 1000-char writeUTF leaves a 3002-byte buffer.
            if (this.count > 0)
                this.out.write(this.buffer, 0, this.count);

            this.count = 0;

            if (increment > this.buffer.length)
                this.buffer = new byte[increment];
        }
    }

    /**
     * Ends the chunk that was in previous
     * call to {@link #beginChunk()}, filling
     * the size value in the initial four bytes
     * of the just-completed chunk.
     */
    public synchronized int endChunk()
    {
        if (!this.lengthPending)
            return -1;

        this.lengthPending = false;

        // count includes the four reserved bytes. A chunk of 10 data bytes has count 14 and
        // records 10 as 00 00 00 0A.
        int length = this.count;

        length -= 4;
        this.buffer[0] = (byte)(length >> 24);
        this.buffer[1] = (byte)(length >> 16);
        this.buffer[2] = (byte)(length >> 8);
        this.buffer[3] = (byte)(length);

        return length;
    }

    /**
     * Flushes this data output stream. Unless a chunk is open, this
     * forces any buffered output bytes to be written out and flushes
     * the underlying output stream; while a chunk is open it does nothing.
     *
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     * @see        java.io.OutputStream#flush()
     */
    public synchronized void flush() throws IOException {

        // While a chunk is open its length is unset, so nothing is written or flushed.
        if (this.lengthPending)
            return;

        if (this.count > 0)
            this.out.write(this.buffer, 0, this.count);

        this.count = 0;
        this.out.flush();
    }

    /**
     * Writes the specified byte (the low eight bits of the argument
     * <code>b</code>) to the buffer.
     * <p>
     * Implements the <code>write</code> method of <code>OutputStream</code>.
     *
     * @param      b   the <code>byte</code> to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public synchronized void write(int b) throws IOException {

        this.ensureCapacity(1);
        this.buffer[this.count++] = (byte)b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code>.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public synchronized void write(byte b[], int off, int len)
        throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (off > b.length - len) || (len < 0))
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Inside a chunk every byte must stay behind the length field, so the data is never
        // written through.
        if (this.lengthPending) {
            this.ensureCapacity(len);
            System.arraycopy(b, off, this.buffer, this.count, len);
            this.count += len;
            return;
        }

        // With an empty buffer, a write at least as large as it skips the copy and goes straight
        // out.
        if (this.count == 0 && len >= this.buffer.length) {
            this.out.write(b, off, len);
            return;
        }

        // Example: a 512-byte buffer holding 500 bytes and len 30 copies 12 here and writes out
        // the full buffer. The remaining 18 then go into the emptied buffer.
        int newest = this.buffer.length - this.count;

        if (len < newest)
            newest = len;

        if (newest > 0) {
            System.arraycopy(b, off, this.buffer, this.count, newest);
            this.count += newest;
        }

        if (this.count < this.buffer.length)
            return;

        this.out.write(this.buffer, 0, this.buffer.length);
        this.count = 0;

        if (len <= newest)
            return;

        off += newest;
        len -= newest;

        // A remainder of at least a full buffer is written through rather than copied.
        if (len >= this.buffer.length) {
            this.out.write(b, off, len);
        }
        else {
            System.arraycopy(b, off, this.buffer, this.count, len);
            this.count += len;
        }
    }

    /**
     * Writes a <code>boolean</code> as a 1-byte value. The value
     * <code>true</code> is written as the value <code>(byte)1</code>;
     * the value <code>false</code> is written as the value
     * <code>(byte)0</code>.
     *
     * @param      v   a <code>boolean</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    /**
     * Writes out a <code>byte</code> as a 1-byte value.
     *
     * @param      v   a <code>byte</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeByte(int v) throws IOException {
        write(v);
    }

    /**
     * Writes out the string as a sequence of bytes. Each character in
     * the string is written out, in sequence, by discarding its high
     * eight bits.
     *
     * @param      s   a string of bytes to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeBytes(String s) throws IOException
    {
        int len = s.length();
        if (len == 0)
            return;
        // One reservation covers the whole string, so the loop indexes the buffer directly.
        this.ensureCapacity(len);

        int i;
        int next = this.count;

        for (i = 0; i < len; ++i)
            this.buffer[next++] = (byte)s.charAt(i);

        this.count = next;
    }

    /**
     * Writes a <code>char</code> as a 2-byte value, high byte first.
     *
     * @param      v   a <code>char</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeChar(int v) throws IOException {

        this.ensureCapacity(2);

        this.buffer[this.count++] = (byte)(v >> 8);
        this.buffer[this.count++] = (byte)v;
    }

    /**
     * Writes a string as a sequence of characters. Each character is
     * written as if by the <code>writeChar</code> method.
     *
     * @param      s   a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeChars(String s) throws IOException
    {
        final int len = s.length();
        if (len == 0)
            return;
        // Two bytes per char, reserved in one step.
        this.ensureCapacity(len << 1);

        int c, i, next;

        next = this.count;

        for (i = 0; i < len; i++) {
            c = s.charAt(i);
            this.buffer[next++] = (byte)(c >> 8);
            this.buffer[next++] = (byte)c;
        }

        this.count = next;
    }

    /**
     * Converts the double argument to a <code>long</code> using the
     * <code>doubleToLongBits</code> method in class <tt>Double</tt>,
     * and then writes that <code>long</code> value as an 8-byte
     * quantity, high byte first.
     *
     * @param      v   a <code>double</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     * @see        java.lang.Double#doubleToLongBits(double)
     */
    public final void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Converts the float argument to an <code>int</code> using the
     * <code>floatToIntBits</code> method in class <tt>Float</tt>,
     * and then writes that <code>int</code> value as a 4-byte
     * quantity, high byte first.
     *
     * @param      v   a <code>float</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     * @see        java.lang.Float#floatToIntBits(float)
     */
    public final void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * Writes an <code>int</code> as four bytes, high byte first.
     *
     * @param      v   an <code>int</code> to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeInt(int v) throws IOException {

        this.ensureCapacity(4);

        this.buffer[this.count++] = (byte)(v >> 24);
        this.buffer[this.count++] = (byte)(v >> 16);
        this.buffer[this.count++] = (byte)(v >> 8);
        this.buffer[this.count++] = (byte)(v);
    }

    /**
     * Writes a <code>long</code> as eight bytes, high byte first.
     *
     * @param      v   a <code>long</code> to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeLong(long v) throws IOException {

        // After reserving eight bytes, both writeInt calls find room and trigger no further drain.
        this.ensureCapacity(8);

        this.writeInt((int)(v >> 32));
        this.writeInt((int)v);
    }

    /**
     * Writes a <code>short</code> as two bytes, high byte first.
     *
     * @param      v   a <code>short</code> to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public final void writeShort(int v) throws IOException {
        writeChar(v);
    }

    /**
     * Writes a string using modified UTF-8 encoding.
     * <p>
     * First, two bytes are written as if by the
     * <code>writeShort</code> method giving the number of bytes to
     * follow. This value is the number of bytes actually written out,
     * not the length of the string. Following the length, each character
     * of the string is output, in sequence, using the modified UTF-8 encoding
     * for the character. This will be at least two plus the length of
     * <code>str</code>, and at most two plus thrice the length of
     * <code>str</code>.
     *
     * @param      str   a string to be written.
     * @exception  IOException  if an I/O error occurs, or if the encoded
     *             string is longer than 65535 bytes.
     */
    public final void writeUTF(String str) throws IOException {

        final int strlen = str.length();

        /* strings of more than 2730 characters are
         * written only if their encoded length fits 65535 bytes.
         */
        if (strlen > 2730) {
            if (strlen > 65535 || utfLength(str) > 65535)
                throw new UTFDataFormatException();
        }

        int c;
        int i, next;

        // This is the worst case of three bytes per char plus the two length bytes. Up to 2730
        // chars utflen never exceeds 8190, and longer strings were checked above to encode in at
        // most 65535 bytes, so it fits the unsigned 16-bit length.
        this.ensureCapacity(3 * strlen + 2);

        // Skip two bytes for the length, which is filled in once the encoded size is known.
        next = this.count + 2;

        for (i = 0; i < strlen; i++) {
           c = str.charAt(i);
           // U+0000 falls to the two-byte branch (C0 80), so the encoded text never contains a
           // zero byte.
           if ((c >= 0x0001) && (c <= 0x007F)) {
               this.buffer[next++] = (byte)c;
           } else if (c > 0x07FF) {
               this.buffer[next++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
               this.buffer[next++] = (byte)(0x80 | ((c >>  6) & 0x3F));
               this.buffer[next++] = (byte)(0x80 | ((c >>  0) & 0x3F));
           } else {
               this.buffer[next++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
               this.buffer[next++] = (byte)(0x80 | ((c >>  0) & 0x3F));
           }
        }

        int utflen = next - (this.count + 2);
        this.buffer[this.count++] = (byte)(utflen >> 8);
        this.buffer[this.count] = (byte)utflen;
        this.count = next;
    }
}
