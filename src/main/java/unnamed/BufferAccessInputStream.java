/*
 * Exposes a BufferedInputStream's internal buffer, fill count and read position for direct reads.
 * The second constructor replaces the one-byte buffer it starts with by the caller's array.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Extension of the BufferedInputStream to allow raw buffer access.
 */
public class BufferAccessInputStream extends BufferedInputStream {
	public BufferAccessInputStream(InputStream in, int size) {
		super(in, size);
	}
	
	public BufferAccessInputStream(InputStream in, byte[] buf) {
		super(in, 1);
		this.buf = buf;
	}
		
	public synchronized byte[] getBuffer() { return buf; }
	public synchronized int getCount() { return count; }
	public synchronized int getPosition() { return pos; }
}
