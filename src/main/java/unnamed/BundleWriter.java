package unnamed;

import android.os.Bundle;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

/**
 * Wraps around any DataOutput and writes a bundle into it.
 * Values other than String, Integer, Bundle, Short, Long, Float, Double
 * and Boolean are written as null after their key.
 */
public class BundleWriter{

	DataOutput out;
	
	public BundleWriter(DataOutput output) {
		out = output;
	}
	
	/**
	 * Writes the entry count as an int, then for each key its UTF string and a tagged value.
	 * Nested bundles recurse in the same format.
	 */
	public final void writeBundle(Bundle bun) throws IOException {
		Set<String> keys = bun.keySet();
		int size = bun.size();
		out.writeInt(size);
		if (size > 0) {
			for (String key : keys) {
				out.writeUTF(key);
				writeValue(bun.get(key));
			}
		}
	}
	
	/**
	 * Writes an int tag, then the payload: -1 null with no payload, 0 String, 1 Integer, 3 Bundle,
	 * 5 Short, 6 Long, 7 Float, 8 Double, 9 Boolean.
	 */
	public final void writeValue(Object value) throws IOException{
		if (value == null) {
			out.writeInt(-1);
		} else if (value instanceof String) {
			out.writeInt(0);
			out.writeUTF((String) value);
		} else if (value instanceof Integer) {
			out.writeInt(1);
			out.writeInt((Integer) value);
		} else if (value instanceof Bundle) {
			out.writeInt(3);
			writeBundle((Bundle) value);
		} else if (value instanceof Short) {
			out.writeInt(5);
			out.writeShort((Short) value);
		} else if (value instanceof Long) {
			out.writeInt(6);
			out.writeLong((Long) value);
		} else if (value instanceof Float) {
			out.writeInt(7);
			out.writeFloat((Float) value);
		} else if (value instanceof Double) {
			out.writeInt(8);
			out.writeDouble((Double) value);
		} else if (value instanceof Boolean) {
			out.writeInt(9);
			out.writeBoolean((Boolean) value);
		} else {
			out.writeInt(-1);
		}
	}
	
}
