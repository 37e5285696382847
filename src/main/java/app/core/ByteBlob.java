/*
 * Pairs a byte array with a count of valid leading bytes; the one-argument constructor counts the
 * whole array.
 */
package app.core;

public class ByteBlob extends ReflectBase {
	byte bytes[];
	int length;

	public ByteBlob(byte[] bytes){
      this(bytes, bytes.length);
	}
	public ByteBlob(byte[] bytes, int length){
		this.bytes = bytes;
		this.length = length;
	}

	public byte[] getBytes(){return bytes;}
    public int getLength(){return length;}
}
