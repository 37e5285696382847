/*
 * Serializes a PropertyNode tree into a new Exif block: the Exif header, a TIFF header, then IFDs.
 * write prunes the tree, writes the headers and calls writeIfd on the root; writeIfd reserves each
 * IFD's entry table, writeValue fills the entries, and writeEntry appends values over four bytes
 * at writePos, the shared end-of-data offset from tiffStart. The buffer grows on demand, so data
 * can be longer than the length write returns.
 */
package com.ixrerel.codec;

import android.util.SparseArray;

import com.ixrerel.codec.PropertyNode.SizeTable;

public class ExifWriter
{
	/**
	 * IFDs already written, keyed by offset, so a node reached twice is written once and
	 * referenced by its offset.
	 */
	SparseArray<PropertyNode> ifdOffsets;
	public byte[] 				data;
	boolean						bigEndian;
	int							writePos;
	int							tiffStart;
	
	/**
	 * Writes the entry header at pos and returns where the value goes: pos + 8 when it fits in
	 * four bytes, else space taken at writePos, whose offset fills the entry. Out-of-line data is
	 * padded to even length, so a 5-byte string takes 6 bytes.
	 */
	private	int writeEntry( int pos, int tag, int format, int count )
	{
		writeShort( pos, tag );
		writeShort( pos + 2, format );
		writeInt( pos + 4, count );
		
		int align = 0;
		int offset = pos + 8;
		int bytes = count * SizeTable.sizes[format];

		if ( bytes > 4 )
		{
			offset = writePos;
			writeInt( pos + 8, offset );
			
			int end = offset + (int) bytes;

			end += align = bytes & 1;
			
			ensureCapacity( end );
			writePos = end;
		}
			
		return offset;
	}
	
	private	int writeIfd( PropertyNode rootIfd )
	{
		SparseArray<PropertyNode> ifdOffsets = this.ifdOffsets;
		int offset = ifdOffsets.indexOfValue( rootIfd );

		if ( offset >= 0 )
			return ifdOffsets.keyAt( offset );

		offset = writePos;
		// Recorded before the entries, so a child pointing back here gets this offset instead of a
		// second copy.
		ifdOffsets.put( offset, rootIfd );

		// reserve space for the entry count, the entries and the next IFD offset

		int propertyCount = rootIfd.size();
		// The table and next offset are reserved first and everything nested goes after them, so
		// each entry slot stays fixed while writePos moves.
		int valueOffset = offset + 2 + propertyCount * 12;
		
		writePos = valueOffset + 4;
		ensureCapacity( writePos );

		writeShort( offset, propertyCount );

		if ( propertyCount > 0 )
		{
			// sort the tags in ascending order
			int[] sortedKeys = new int[propertyCount];

			// Insertion sort into ascending tag order; keys 3, 1, 2 become [3], then [1, 3], then
			// [1, 2, 3].
			for ( int i = 0; i < propertyCount; i += 1 )
			{
				int key = rootIfd.keyAt( i );
				int j = 0;

				while ( j < i && key > sortedKeys[j] )
					j += 1;

				for ( int k = i; k > j; k -= 1 )
					sortedKeys[k] = sortedKeys[k - 1];

				sortedKeys[j] = key;
			}

			// write each property
			int itemOffset = offset + 2;
			
			for ( int i = 0; i < propertyCount; i += 1, itemOffset += 12 )
				writeValue( itemOffset, sortedKeys[i], rootIfd.get( sortedKeys[i] ) );
		}

		// write the next IFD offset or 0
		int next = 0;
		// The parent is written as the next IFD in the chain, the way ExifReader links them.
		PropertyNode parentIfd = rootIfd.getParent();

		if ( parentIfd != null )
			next = writeIfd( parentIfd );
		
		// Written last, because the next IFD's offset is only known once it is written.
		writeInt( valueOffset, next );
		
		return offset;
	}

	/**
	 * Grows the buffer so that the given offset fits, with 256 bytes to spare.
	 */
	private	void ensureCapacity( int offset )
	{
		// offset is relative to tiffStart, so the header bytes are added before comparing.
		offset += tiffStart;
		
		if ( offset > data.length )
		{
			byte[] temp = new byte[( offset += 256 )];
			System.arraycopy( data, 0, temp, 0, data.length );
			data = temp;
		}
	}
	
	/**
	 * Writes a 16-bit integer at the given offset from the TIFF header.
	 */
	private void writeShort( int offset, int value )
	{
		byte[] data = this.data;
		offset += tiffStart;
		
		// Big-endian puts the high byte first, little-endian the low byte first.
		if ( bigEndian )
		{
			data[offset ] = (byte) ( value >>> 8 );
			data[++offset ] = (byte) value;
		}
		else
		{
			data[offset + 1] = (byte) ( value >>> 8 );
			data[offset ] = (byte) value;
		}
	}

	/**
	 * Picks the entry format from the value's Java type; values of any other type write nothing.
	 */
	private void writeValue( int offset, int tag, Object value )
	{
		if ( value instanceof String )
		{
			byte[] temp = null;
			
			try
			{
				 temp = ( (String) value ).getBytes( "ASCII" );
			}
			catch ( Exception e ) { }
				 
			int count = temp != null ? temp.length : 0;
			// ASCII string
			int dataOffset = tiffStart + writeEntry( offset, tag, 2, count + 1 );
			System.arraycopy( temp, 0, data, dataOffset, count );
			data[dataOffset + count] = 0;
		}
		else
			if ( value instanceof BinaryValue )
			{
				BinaryValue item = (BinaryValue) value;
				byte[] data = item.data;
				int count = data != null ? data.length : 0;
				int dataOffset = tiffStart + writeEntry( offset, tag, item.format, item.count );
				// this.data is read after writeEntry, which may have replaced the buffer while
				// growing it.
				System.arraycopy( data, 0, this.data, dataOffset, count );
			}
			else
				if ( value instanceof Rational[] )
				{
					Rational[] array = (Rational[]) value;
					int offsets = array.length;
					int dataOffset;
					// unsigned rational unless any part is negative
					int type = 5;

					// {1/2, -1/3} has a negative part, so every item is written as type 10.
					for ( int i = 0; i < offsets; i += 1 )
					{
						if ( array[i].numerator < 0 || array[i].denominator < 0 )
						{
							type = 10;
							break;
						}
					}

					dataOffset = writeEntry( offset, tag, type, offsets );

					for ( int i = 0; i < offsets; i += 1 )
					{
						writeInt( dataOffset, array[i].numerator );
						writeInt( dataOffset + 4, array[i].denominator );
						dataOffset += 8;
					}
				}
				else
					if ( value instanceof Rational )
					{
						Rational r = (Rational) value;
						// unsigned rational unless any part is negative
						int type = 5;

						if ( r.numerator < 0 || r.denominator < 0 )
							type = 10;

						int dataOffset = writeEntry( offset, tag, type, 1 );
						writeInt( dataOffset, r.numerator );
						writeInt( dataOffset + 4, r.denominator );
					}
					else
						if ( value instanceof Integer )
						{
							int intValue = (Integer) value;
							// signed or unsigned long
							int type = intValue < 0 ? 9 : 4;
							writeInt( writeEntry( offset, tag, type, 1 ), intValue );
						}
						else
							if ( value instanceof PropertyNode )
								writeInt( writeEntry( offset, tag, 4, 1 ), writeIfd( (PropertyNode) value ) );
	}

	private void	writeInt( int offset, int value )
	{
		byte[] data = this.data;
		offset += tiffStart;
		
		if ( bigEndian )
		{
			data[offset] = (byte) ( value >>> 24 );
			data[offset + 1] = (byte) ( value >>> 16 );
			data[offset + 2] = (byte) ( value >>> 8 );
			data[offset + 3] = (byte) value;
		}
		else
		{
			data[offset + 3] = (byte) ( value >>> 24 );
			data[offset + 2] = (byte) ( value >>> 16 );
			data[offset + 1] = (byte) ( value >>> 8 );
			data[offset] = (byte) value;
		}
	}

	/**
	 * Returns the block length in data, or 0 when the pruned tree is empty or writing throws, in
	 * which case data is cleared.
	 */
	public int	write( ExifResult result )
	{
		int length = 0;
		
		try
		{
			PropertyNode rootIfd = ExifUtils.prune( result.getRootIfd() );
			
			if ( rootIfd != null )
			{
				this.data = new byte[8 + 8]; // initial buffer, grown on demand
				this.data[0 ] = 'E';
				this.data[1 ] = 'x';
				this.data[2 ] = 'i';
				this.data[3 ] = 'f';
				this.data[4 ] = this.data[5 ] = 0;
				this.tiffStart = 6;
				// The first IFD starts right after the 8-byte TIFF header.
				this.writePos = 8; // write position, set to first IFD structure
				
				this.bigEndian = result.bigEndian;
				data[6 ] = data[7 ] = bigEndian ? (byte) 0x4d : (byte) 0x49;
				writeShort( 2, 0x002a );
				writeInt( 4, writePos );
				
				ifdOffsets = new SparseArray<PropertyNode>( 8 );
				writeIfd( rootIfd );
				
				length = tiffStart + writePos;
			}
		}
		catch ( Throwable t )
		{
			data = null;
		}

		return length;
	}
}
