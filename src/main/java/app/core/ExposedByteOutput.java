/*
 * toByteArray hands back the internal buffer without copying; it may be longer than size(), so
 * only the first size() bytes are written data.
 */
package app.core;

import java.io.ByteArrayOutputStream;

public class ExposedByteOutput extends ByteArrayOutputStream{
	public ExposedByteOutput(int size) {
	   super(size);
    }
	public synchronized byte[] toByteArray() {
		return buf;
	}
	
}
