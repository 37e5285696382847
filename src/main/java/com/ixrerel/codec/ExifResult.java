/*
 * Carries a parsed Exif tree's root IFD and the byte order it was read in.
 */
package com.ixrerel.codec;

public class ExifResult
{
	public boolean		bigEndian;
	PropertyNode 		rootIfd;
	
	public final PropertyNode	getRootIfd()
	{
		return rootIfd;
	}
}
