/*
 * Finds the first JPEG segment with the given marker type by walking the marker chain after the
 * start-of-image marker, in a byte array or an InputStream. Both return the payload size and hand
 * the payload to the callback if one is given; -1 means not a JPEG, a broken chain or no match.
 * Any exception ends the scan with the result reached so far.
 */
package com.ixrerel.jpeg;

import java.io.InputStream;

public class JpegSegmentReader
{
	public static String	jpegMimeType = "image/jpeg";

	public interface SegmentCallback
	{
		public void onSegment( int segment, byte[] data, int offset, int length );
	}

	/**
	 * Returns -2 when a start-of-scan or end-of-image marker comes first. The callback gets a
	 * slice of data itself; the size is returned even when the payload overruns the array and the
	 * callback is skipped.
	 */
	public static int	readSegment( int segment, byte[] data, int offset, int length, SegmentCallback callback )
	{
		int result = -1;
		
		try
		{
			if ( length < 2 || data[offset] != (byte) 0xFF || data[offset + 1] != (byte) 0xD8 )
				return result;
			
			int index, size, remain, start = offset, end = start + length;
			
			offset += 2;
			
			// Each step needs four bytes: 0xFF, the marker type and a big-endian length counting
			// its own two bytes; 0x00 0x10 gives a 14-byte payload.
			while ( 4 <= end - offset )
			{
				if ( data[offset++ ] != (byte) 0xFF )
					break;
				
				int type = data[offset++ ];
				
				if ( type == (byte) 0xD9 || type == (byte) 0xDA )
				{
					result = -2;
					break;
				}
				
				index = ( ( data[offset++ ] << 8 ) & 0xFF00 ) | ( data[offset++ ] & 0xFF );
				size = index - 2;
				
				if ( size < 0 )
					break;
				
				if ( type == segment )
				{
					result = size;
					
					if ( callback != null )
					{
						remain = end - offset;
						
						if ( ( size < 0 ) || ( size > remain ) )
							break;
						
						callback.onSegment( segment, data, offset, size );
					}
					
					break;
				}
				
				index = size;
				offset += index;
			}
		}
		catch ( Throwable t ) { }
		
		return result;
	}

	/**
	 * Reads six bytes, then four per later segment, skipping payloads between. A payload over 1
	 * MiB, or one a single read doesn't return whole, isn't passed on, though its size is
	 * returned.
	 */
	public static int   readSegment( int segment, InputStream is, SegmentCallback callback )
	{
		int result = -1;
		
		try
		{
			byte[] buffer = new byte[6];
			int seek = 0;
			int length = is.read( buffer, 0, buffer.length );
			
			if ( length < 2 || buffer[seek++ ] != (byte) 0xFF || buffer[seek++ ] != (byte) 0xD8 )
				return result;
			
			int index, size;
			
			while ( 4 <= length - seek )
			{
				if ( buffer[seek++ ] != (byte) 0xFF )
					break;
				
				int type = buffer[seek++ ];
				
				if ( type == (byte) 0xD9 || type == (byte) 0xDA )
					break;
				
				index = seek;
				size = ( ( buffer[index++ ] << 8 ) & 0xFF00 ) | ( buffer[index++ ] & 0xFF );
				size -= 2;
				
				if ( size < 0 )
					break;
				
				if ( type == segment )
				{
					result = size;
					
					if ( callback != null )
					{
						if ( ( size < 0 ) || ( size > 1048576 ) )
							break;

						try
						{
							byte[] data = new byte[size];
							length = is.read( data );
							
							if ( length != size )
								break;
							
							callback.onSegment( segment, data, 0, size );
						}
						catch ( Throwable t ) { }
					}
					
					break;
				}
				
				index = size;
				// skip may return 0 before the end; one byte is then read to make progress, and
				// end of stream stops the loop.
				while ( index > 0 )
				{
					long skipped = is.skip( index );
					
					if ( skipped <= 0 )
					{
						if ( is.read() < 0 )
							break;
						
						skipped = 1;
					}
					
					index -= skipped;
				}
				
				// next marker and segment length
				length = is.read( buffer, 0, 4 );
				seek = 0;
			}
		}
		catch ( Throwable t ) { }
		
		return result;
	}
}
