package com.ixrerel.codec;

/**
 * Holds a typed value as raw bytes; `count` is the number of elements stored in `data`.
 */
public class BinaryValue {

	public int format;	// value type code
	int count;			// number of elements in data
	public byte data[];
	
	public BinaryValue(int format, int count, byte[] data) {
		this.format = format; this.count = count; this.data = data;
	}

	public int readValue(boolean bigEndian) {

		// Only single-element values can be read; arrays throw NumberFormatException.
		if (count != 1)
			throw new NumberFormatException();

		// Index of the high byte of a two-byte value: 0 when big-endian, 1 otherwise.
		final int msb = bigEndian ? 0 : 1;
		final int lsb = 1 - msb;
		
		int value = 0;
		// Unlisted format codes return 0.
		switch(format) {
		
		case 3:	// unsigned short
			value = (data[msb] << 8 & 0xff00) | (data[lsb] & 0xff);
			break;
			
		case 1:	// unsigned byte
			value = data[0] & 0xff;
			break;
			
		case 6:	// signed byte
			value = data[0];
			break;
			
		case 8:	// signed short
			value = (data[msb] << 8) | (data[lsb] & 0xff);
			break;
		}
		
		return value;
	}
}
