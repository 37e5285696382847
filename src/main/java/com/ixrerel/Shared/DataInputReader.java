/*
 * Adapts a java.io.DataInput to the DataStream read methods, reading each value in DataInput's
 * big-endian format. Every getter catches IOException and returns a default instead (null for
 * names and blobs, 0 for numbers), so callers learn of a failed read only from that default. Byte
 * blobs are an int length followed by that many bytes, and readChunked fills them in pieces of at
 * most 64 KiB.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class DataInputReader extends DataStream {
	/**
	 * Lengths up to this many bytes (65536) are read into one array in a single call; longer
	 * lengths are copied through a buffer of this size.
	 */
	private static final int READ_CHUNK_SIZE = 64 * 1024;

	final DataInput input;

	public DataInputReader(DataInput input) {
		this.input = input;
	}

	@Override
	public String getName() {
		// The null returned on a failed read is what makes canWrite in the key actions reject a
		// record.
		String name = null;
		try {
			name = input.readUTF();
		} catch (IOException e) {
		}
		return name;
	}

	@Override
	public short getCount() {
		short result = 0;
		try {
			result = input.readShort();
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public int getSize() {
		int result = 0;
		try {
			result = input.readInt();
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public long readLong() {
		long result = 0;
		try {
			result = input.readLong();
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public long readTimestamp() {
		long result = 0;
		try {
			result = input.readLong();
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public float readFloat() {
		float value = 0;
		try {
			value = input.readFloat();
		} catch (IOException e) {
		}
		return value;
	}

	@Override
	public double readDouble() {
		double value = 0;
		try {
			value = input.readDouble();
		} catch (IOException e) {
		}
		return value;		
	}

	@Override
	public ByteBlob readBytes() {
		byte[] data = null;
		ByteBlob value = null;
		try {
			// A negative length gives a null blob instead of an exception, and a length of 0 gives
			// an empty blob.
			int length = input.readInt();
			if (length >= 0) {
				data = readChunked(length);
				value = new ByteBlob(data, data.length);
			}
		} catch (IOException e) {
		}
		return value;
	}

	/**
	 * Example: a length of 150000 takes three passes of 65536, 65536 and 18928 bytes; if the input
	 * ends early, readFully throws EOFException, which readBytes swallows.
	 */
	private byte[] readChunked(int length) throws IOException {
		if (length <= READ_CHUNK_SIZE) {
			byte[] data = new byte[length];
			input.readFully(data, 0, length);
			return data;
		}
		// The output grows only as bytes actually arrive, so an oversized length does not cause an
		// allocation of that size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
		byte[] chunk = new byte[READ_CHUNK_SIZE];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
