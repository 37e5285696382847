/*
 * A ByteArrayOutputStream whose toByteArray returns its internal buffer; the array constructor
 * installs the caller's array as that buffer, so both share it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class SharedByteStream extends ByteArrayOutputStream {
    public SharedByteStream(int trashSize) {
        super(trashSize);
    }

    public SharedByteStream(byte[] someBuf) {
        super();
        super.buf = someBuf;
    }

    // returns the backing buffer itself, without copying
    @Override
    public synchronized byte[] toByteArray() {
        return buf;
    }
}
