package unnamed;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Buffers output. Between startBlock and patchLength the buffer only grows, so a whole block stays
 * in memory until its 4-byte big-endian length is written in front of it.
 */
public class LengthPrefixedOutputStream extends FilterOutputStream implements DataOutput {
	
	/**
	 * The buffer where data is stored.
	 */
	protected byte buf[];
	
	
	/**
	 * The number of valid bytes in the buffer. This value is always 
	 * in the range <tt>0</tt> through <tt>buf.length</tt>; elements 
	 * <tt>buf[0]</tt>  through <tt>buf[count-1]</tt> contain valid 
	 * byte data.
	 */
	protected int count;
	
	
	/**
	 * True from startBlock until patchLength; while set, flush does nothing and no buffered byte
	 * reaches out.
	 */
	protected boolean lengthPending;

	/**
	 * Creates a new memory output stream where data will be buffered to before dumping to its destination
	 * @param out the destination output stream
	 * @param size the size of the buffer
	 */
	public LengthPrefixedOutputStream(OutputStream out, int size) {	     
		super(out);
		if (size <= 0) {
			throw new IllegalArgumentException();
	    }
		buf = new byte[size];
	}
	
	long utfLength(String str) {
	    int strlen = str.length();
	    int utflen = 0;
	    int c;

	    /* use charAt instead of copying String to char array */
	    for (int i = 0; i < strlen; i++) {
		c = str.charAt(i);
		if ((c >= 0x0001) && (c <= 0x007F)) {
		    utflen++;
		} else if (c > 0x07FF) {
		    utflen += 3;
		} else {
		    utflen += 2;
		}
	    }
	    return utflen;
	  }

	/**
	 * Starts a block whose size is not known yet by reserving four bytes for its length.
	 * Until patchLength is called the buffer grows instead of being flushed.
	 * @throws IOException
	 */
	public synchronized void startBlock() throws IOException {
		// Earlier data goes out first so the block starts at offset 0, where patchLength writes
		// the length.
		if (count > 0) 
			out.write(buf, 0, count);
		// Bytes 0 to 3 are reserved for the length.
		count = 4;
		lengthPending = true;
	}
	
	/**
	 * On return at least needed bytes are free after count. With a block pending the buffer grows
	 * to exactly count + needed; otherwise its contents are written out and count drops to 0.
	 */
	public synchronized void ensureCapacity(int needed) throws IOException{
		int newcount = count + needed;
		if (newcount > buf.length) {
			if (lengthPending) {
				// force grow 
				byte newbuf[] = new byte[newcount];
				System.arraycopy(buf, 0, newbuf, 0, count);
				buf = newbuf;
			} else {
				if (count > 0) {
					out.write(buf, 0, count);
				}
			    count = 0;
			    // A larger buffer replaces the old one only when a single request exceeds it;
			    // nothing is lost since count is 0.
			    if (needed > buf.length) {
			    	buf = new byte[needed];
			    }
			}
		}
	}
	
	/**
	 * Returns -1 when no block is open. The size excludes the 4 prefix bytes: count 14 gives size
	 * 10, stored as 00 00 00 0A. Nothing is written out until the next flush or overflow.
	 */
	public synchronized int patchLength() {
		if (!lengthPending)
			return -1;
		lengthPending = false;
		int size = count - 4;
		buf[0] = (byte) (size >> 24);
		buf[1] = (byte) (size >> 16);
		buf[2] = (byte) (size >> 8);
		buf[3] = (byte) (size);
		return size;
	}
	
	/**
	 * Flush all buffered data to the underlying outputstream.
	 * Does nothing while a block length is pending.
	 */
    @Override
    public synchronized void flush() throws IOException {
    	if (lengthPending)
    		return;
    	if (count > 0) {
    		out.write(buf, 0, count);
    	}
    	count = 0;
    	out.flush();
    }
    
    @Override
    public synchronized void write(int byt) throws IOException {
	    ensureCapacity(1);
	    buf[count++] = (byte)byt;
	}
    
    @Override
	public synchronized void write(byte b[], int off, int len) throws IOException {
    	if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length - len) || (len < 0)) {
			throw new ArrayIndexOutOfBoundsException();
		} 
    	// An open block must stay whole, so the buffer grows instead of spilling.
    	if (lengthPending) {
    		ensureCapacity(len);
    		System.arraycopy(b, off, buf, count, len);
    		count += len;
    	} else {
    		// An empty buffer and a write at least as large as it skip the copy.
    		if (count == 0 && len >= buf.length) {
    			out.write(b, off, len);
    		} else {
    			// Fills the buffer, writes it when full, then buffers or writes the rest. Buffer
    			// 8, count 5, len 10: copy 3, write 8, buffer 7, count 7.
    			int toCopy = (len < buf.length - count) ? len : buf.length - count;
    			if (toCopy > 0) {
    				System.arraycopy(b, off, buf, count, toCopy);
    				count += toCopy;
    			}
    			if (count == buf.length) {
    				out.write(buf, 0, buf.length);
    				count = 0;
    				if (len > toCopy) {
    					off += toCopy;
    					toCopy = len - toCopy;
    					if (toCopy >= buf.length) {
    						out.write(b, off, toCopy);
    					} else {
    						System.arraycopy(b, off, buf, count, toCopy);
    						count += toCopy;
    					}
    				} 
    			}
    		}
    	}
	}

	public final void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	public final void writeByte(int v) throws IOException {
		write(v);
	}

	/**
	 * Keeps only the low 8 bits of each char.
	 */
	public final void writeBytes(String s) throws IOException {
		int len = s.length();
		if (len == 0) return;
		ensureCapacity(len);
		int newcount = count;
		for (int i = 0; i < len; i++) {
			buf[newcount++] = (byte)s.charAt(i);
		}
		count = newcount;
	}

	public final void writeChar(int v) throws IOException {
		ensureCapacity(2);
		buf[count++] = (byte)(v >> 8);
		buf[count++] = (byte)v;
	}

	public final void writeChars(String s) throws IOException {
		int len = s.length();
		if (len == 0) return;
		ensureCapacity(len * 2);
		int newcount = count;
		for (int i = 0 ; i < len ; i++) {
			char ch = s.charAt(i);
			buf[newcount++] = (byte)(ch >> 8);
		    buf[newcount++] = (byte)ch;
		}
		count = newcount;
	}

	public final void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public final void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeInt(int v) throws IOException {
		ensureCapacity(4);
		buf[count++] = (byte)(v >> 24);
		buf[count++] = (byte)(v >> 16);
		buf[count++] = (byte)(v >> 8);
		buf[count++] = (byte)(v);
	}

	public final void writeLong(long v) throws IOException {
		ensureCapacity(8);
		writeInt((int)(v >> 32));
		writeInt((int)v);
	}

	public final void writeShort(int v) throws IOException {
		writeChar(v);
	}

	public final void writeUTF(String str) throws IOException {
	    int strlen = str.length();
	    int c, count, encodedlen;

	    // longer strings are written only when their encoding fits in 65535 bytes
	    if (strlen > 2730) {
	    	if (strlen > 0xFFFF || utfLength(str) > 0xFFFF)
	    		throw new UTFDataFormatException();
	    } 
		// Worst case is 3 bytes per char plus 2 length bytes: 2730 * 3 + 2 = 8192.
		ensureCapacity(strlen * 3 + 2);
	    // The local count shadows the field; this is the offset of the 2-byte length, filled in
	    // after encoding.
	    int utflen_offset = this.count;
	    count = utflen_offset + 2;

	    int i;
	    // Pure ASCII prefix is copied one byte per char until the first char outside 1 to 0x7F.
	    for (i = 0; i < strlen; i++) {
	       c = str.charAt(i);
	       if (!((c >= 0x0001) && (c <= 0x007F))) break;
	       buf[count++] = (byte) c;
	    }

	    for (;i < strlen; i++){
	        c = str.charAt(i);
	        if ((c >= 0x0001) && (c <= 0x007F)) {
	        	 buf[count++] = (byte) c;

	        } else if (c > 0x07FF) {
	        	buf[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
	        	buf[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
	        	buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
	        } else {
	        	buf[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
	        	buf[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
	        }
	    }
	    // The 2 length bytes are not counted; at most 0xFFFF, so it fits in 16 bits.
	    encodedlen = count - utflen_offset - 2;
	    buf[utflen_offset] = (byte) (encodedlen >> 8);
	    buf[utflen_offset+1] = (byte) encodedlen;
	    this.count = count;
	}

}
