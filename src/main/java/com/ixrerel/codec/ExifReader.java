/*
 * Parses an Exif block (the letters Exif and two zero bytes, then a TIFF structure) from a byte
 * array into a tree of PropertyNode IFDs. parse checks the header and byte order and sets the
 * shared fields, so it must run before the other methods. parseIfd then walks the entries from the
 * first IFD offset, recursing into pointer tags and following next-IFD links, and readValue
 * decodes each kept entry. Offsets are relative to tiffStart, and block and data offsets are
 * checked with isInRange. An optional tag list limits which values are read.
 */
package com.ixrerel.codec;

import android.util.SparseArray;

import com.ixrerel.codec.PropertyNode.SizeTable;

public class ExifReader
{
	byte[] data;
	/**
	 * tiffStart is the array index of the TIFF header, and dataLength is the TIFF size, the bound
	 * for every relative offset.
	 */
	int	tiffStart, dataLength;
	boolean bigEndian;
	/**
	 * IFDs already parsed, keyed by offset; an offset reached twice, even through a loop of
	 * pointers, yields the cached node.
	 */
	SparseArray<PropertyNode> ifds;
	private int[] ignoredTags;

	/**
	 * Returns the node for the IFD at offset, or null when the block doesn't fit; depth 1
	 * restricts values to the tag list and depth 0 reads all of them.
	 */
	private PropertyNode	parseIfd( int ifdType, int offset, int depth, boolean followNext )
	{
		PropertyNode ifd = ifds.get( offset );

		if ( ifd != null )
			return ifd;

		// 18 bytes is the least a one-entry IFD needs: a 2-byte count, one 12-byte entry and the
		// 4-byte next offset.
		if ( !isInRange( offset, 18 ) )
			return null;

		final int n = readUnsignedShort( offset );
		// Block size; for n = 3 it is 2 + 36 + 4 = 42 bytes.
		int length = 2 + 12 * n + 4;

		if ( n <= 0 || !isInRange( offset, length ) )
			return null;

		ifd = new PropertyNode();
		// Cached before the entries are read, so a pointer leading back here returns this node
		// instead of recursing.
		ifds.put( offset, ifd );

		// at depth 1 only values of listed tags, and everything below listed IFD pointers, are read
		final int[]	ignoredTags = this.ignoredTags;
		final int m = ignoredTags != null ? ignoredTags.length : 0;

		int valueOffset = offset + 2;

		for ( int i = 0; i < n; i += 1, valueOffset += 12 )
		{
			final int tag = readUnsignedShort( valueOffset );
			final int format = readUnsignedShort( valueOffset + 2 );
			
			if ( format < 1 || format >= SizeTable.sizes.length )
				continue;

			final int componentCount = readInt( valueOffset + 4 );

			// Counts of 2^31 or more read as negative and are skipped.
			if ( componentCount < 0 )
				continue;

			// Computed as long so a big count can't overflow; 8-byte rationals with a count of
			// 0x20000000 give 2^32, above any dataLength, and are skipped.
			final long totalBytes = (long) SizeTable.sizes[format] * componentCount;

			if ( totalBytes > dataLength )
				continue;

			int byteCount = (int) totalBytes, itemOffset;

			// Values of up to four bytes sit inline in the entry's last field; larger ones are
			// stored at the offset that field holds.
			if ( byteCount <= 4 )
				itemOffset = valueOffset + 8;
			else
			{
				itemOffset = readInt( valueOffset + 8 );
				// validate the item offset to be within the data range,
				// and leave enough space for data to start there
				if ( !isInRange( itemOffset, byteCount ) )
					continue;
			}

			// look the tag up in the list
			int ignored = -1;

			if ( depth == 1 )
				for ( int j = 0; j < m; j += 1 )
					if ( ignoredTags[j] == tag )
					{
						ignored = j;
						break;
					}

			// For the pointer tags this inline value is the offset of the sub-IFD.
			final int value = readInt( itemOffset );

			switch ( tag )
			{
				case 34665: // Exif IFD pointer
				case 34853: // GPS IFD pointer
				case 40965: // interoperability IFD pointer
					// A listed pointer tag opens its whole sub-IFD at depth 0; an unlisted one
					// keeps the filter, so listed tags inside it are still read.
					ifd.putChild( tag, parseIfd( tag, value, ignored >= 0 ? 0 : depth, true ) );
					break;

				case 37500: // maker note
					// Dropped at every depth, so it never reaches the tree.
					break;

				default:
					if ( ignored >= 0 || depth == 0 )
						readValue( ifd, tag, format, componentCount, itemOffset );
					break;
			}
		}

		// After the loop valueOffset points just past the last entry, at the next-IFD offset.
		final int next = readInt( valueOffset );

		// A next offset inside this IFD's own block is ignored, which stops an IFD linking to
		// itself; the following IFD is stored as this node's parent.
		if ( followNext && next != 0 && ( next < offset || next >= offset + length ) )
			ifd.setParent( parseIfd( ifdType, next, depth, followNext ) );

		return ifd;
	}

	/**
	 * Decodes one entry's value and stores it under tag: ASCII as a String, rationals as a
	 * Rational or Rational[], other formats as raw bytes in a BinaryValue.
	 */
	private void readValue( PropertyNode ifd, int tag, int format, int count, int offset )
	{
		switch ( format )
		{
			case 2: // ASCII string
				{
					byte[] data = this.data;
					int start = tiffStart + offset;
					int end = start + count;

					// The string ends at the first NUL; count 6 with a NUL in the fifth byte gives
					// a 4-character string.
					for ( int pos = start; pos < end; pos += 1 )
					{
						if ( data[pos] == 0 )
						{
							count = pos - start;
							break;
						}
					}

					// If decoding throws, the tag is left out of the node.
					try
					{
						ifd.putValue( tag, ( count > 0 ) ? new String( data, start, count, "ASCII" ) : "" );
					}
					catch ( Exception e) { }
				}
				break;

			case 5: // unsigned rational
			case 10: // signed rational
				{
					Rational first = new Rational( readInt( offset ), readInt( offset + 4 ) );
					
					if ( count > 1 )
					{
						Rational[] values = new Rational[count];
						values[0] = first;

						// Each rational is two 32-bit ints, numerator then denominator, so item i
						// starts 8 * i bytes on.
						for ( int i = 1; i < count; i += 1 )
						{
							offset += 8;
							values[i] = new Rational( readInt( offset ), readInt( offset + 4 ) );
						}
						
						ifd.putValue( tag, values );
					}
					else
						ifd.putValue( tag, first );
				}
				break;

			default:
				byte[] data = null;
				int byteCount = SizeTable.sizes[format] * count;
				
				if ( byteCount > 0 )
				{
					data = new byte[byteCount];
					// Copied out so the BinaryValue doesn't share the input array.
					System.arraycopy( this.data, tiffStart + offset, data, 0, byteCount );
				}

				ifd.putValue( tag, new BinaryValue( format, count, data ) );
				break;
		}
	}
	
	/**
	 * True when offset..offset+length lies in the TIFF data; comparing length with dataLength -
	 * offset avoids the overflow offset + length could hit.
	 */
	private boolean isInRange( int offset, int length )
	{
		return offset >= 0 && length >= 0 && offset <= dataLength && length <= dataLength - offset;
	}

	/**
	 * Reads a 16-bit unsigned integer at the given offset from the TIFF header.
	 */
	private int readUnsignedShort( int offset )
	{
		byte[] data = this.data;
		offset += tiffStart;
		
		return bigEndian ?
			( ( data[offset] << 8 ) & 0xff00 ) | ( data[ offset + 1 ] & 0xff ) :
			( ( data[ offset + 1 ] << 8 ) & 0xff00 ) | ( data[offset] & 0xff );
	}

	/**
	 * Reads a 32-bit integer at the given offset from the TIFF header.
	 */
	private int readInt( int offset )
	{
		byte[] data = this.data;
		offset += tiffStart;
		
		// Unlike readUnsignedShort the result is signed; values of 2^31 and above come out
		// negative.
		return bigEndian ?
			( ( data[offset] << 24 ) & 0xff000000 ) | ( ( data[offset + 1] << 16 ) & 0xff0000 ) | ( ( data[offset + 2] << 8 ) & 0xff00 ) | ( data[offset + 3] & 0xff ) :
			( ( data[offset + 3] << 24 ) & 0xff000000 ) | ( ( data[offset + 2] << 16 ) & 0xff0000 ) | ( ( data[offset + 1] << 8 ) & 0xff00 ) | ( data[offset] & 0xff );
	}
	
	/**
	 * Returns null unless an IFD with values is left; a non-null ignoredTags limits read values to
	 * listed tags and everything under listed pointer tags.
	 */
	public	ExifResult parse( byte[] data, int offset, int length, int[] ignoredTags )
	{
		// Needs more than 14 bytes, 6 for the Exif header and 8 for the TIFF header; the checks
		// advance offset to the TIFF start.
		if ( length <= 6 + 8 || data[offset++ ] != 'E' || data[offset++ ] != 'x' || data[offset++ ] != 'i' || data[offset++ ] != 'f' || data[offset++ ] != 0 || data[offset++ ] != 0 )
		   return null;

		this.data = data;
		tiffStart = offset;
		dataLength = length - 6;

		// set up the tag list
		this.ignoredTags = ignoredTags;

		// The byte-order mark is two equal bytes: II for little-endian, MM for big-endian.
		if ( data[offset] != data[offset + 1] )
			return null;

		if ( data[offset] == 'I' )
			bigEndian = false;
		else
			if ( data[offset] == 'M' )
				bigEndian = true;
			else
				return null;

		if ( readUnsignedShort( 2 ) != 0x002a )
			return null;

		int start = readInt( 4 );

		// An out-of-range first IFD offset falls back to 8, just after the TIFF header.
		if ( !isInRange( start, 2 ) )
			start = 8;

		// parse IFDs recursively
		ifds = new SparseArray<PropertyNode>( 8 );
		// The root's next-IFD link is not followed, since followNext is false.
		PropertyNode rootIfd = parseIfd( 0, start, ignoredTags != null ? 1 : 0, false );

		if ( rootIfd == null )
			return null;

		// prune any invalid/redundant nodes
		if ( ExifUtils.prune( rootIfd ) == null )
			return null;

		ExifResult result = new ExifResult();
		
		result.bigEndian = bigEndian;
		result.rootIfd = rootIfd;
		
		return result;
	}
}
