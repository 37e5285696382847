/*
 * Byte-array input stream that exposes its read position and backing buffer to callers.
 */
package app.core;

import java.io.ByteArrayInputStream;

public class ExposedByteInput extends ByteArrayInputStream {
	public ExposedByteInput(byte[] buf) {
		super(buf);
	}
	public int getPosition() {
		return pos;
	}
	public byte[] getBuffer() {
		return buf;
	}

}
