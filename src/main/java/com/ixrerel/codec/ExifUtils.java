/*
 * Helpers for Exif data: GPS rationals to decimal degrees, date strings to Date, and pruning of
 * PropertyNode trees. prune walks each node's children and parent chain, dropping nodes with no
 * values below them and relinking the chain around them.
 */
package com.ixrerel.codec;

import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class ExifUtils
{
	/**
	 * Converts degrees, minutes and seconds; 40, 26, 46 gives 40 + (26*60 + 46)/3600, about
	 * 40.4461, negated for S or W. NaN minutes or seconds count as zero; a NaN degree fails the
	 * range test and throws.
	 */
	public static double parseGpsCoordinate( Rational[] coord, String sign )
	{
		if ( coord == null || coord.length < 3 )
			throw new NumberFormatException();

		double degrees, minutes, seconds, value;

		degrees = coord[0].doubleValue();
		minutes = coord[1].doubleValue();

		if ( Double.isNaN( minutes ) )
			minutes = 0;

		seconds = coord[2].doubleValue();

		if ( Double.isNaN( seconds ) )
			seconds = 0;

		if ( !( degrees >= 0 && degrees <= 180 && minutes >= 0 && minutes < 60 && seconds >= 0 && seconds < 60 ) )
			throw new NumberFormatException();

		value = ( minutes * 60 + seconds ) / 3600 + degrees;

		if ( "S".equalsIgnoreCase( sign ) || "W".equalsIgnoreCase( sign ) )
			value = -value;

		return value;
	}

	public static PropertyNode	prune( PropertyNode node )
	{
		return pruneRecursive( node, new HashMap<PropertyNode,Boolean>() );
	}
	
	private static PropertyNode pruneRecursive( PropertyNode node, HashMap<PropertyNode,Boolean> ownValues )
	{
		PropertyNode parent = node.getParent();
		
		// ownValues holds each visited node's verdict, true to keep, false to drop; it is set
		// before children are visited, so a node met again returns at once and loops end.
		Boolean owns = ownValues.get( node );
		
		SparseArray<Object> properties;
		boolean restart;
		int n, i;
		
		if ( owns != null )
		{
			if ( !owns )
				node = null;
		}
		else if ( hasOwnValues( node ) )
		{
			ownValues.put( node, true );
			
			// recursive prune of any child nodes that no longer have values of their own
			restart = true;

			// Removing shifts SparseArray indices, so each removal restarts the scan from index 0;
			// null entries are removed too.
			while ( restart )
			{
				properties = node.children;
				n = properties.size();
			
				restart = false;
				
				for ( i = 0; i < n; i += 1 )
				{
					Object obj = properties.valueAt( i );

					if ( obj instanceof PropertyNode )
						obj = pruneRecursive( (PropertyNode) obj, ownValues );
					
					if ( obj == null )
					{
						properties.remove( properties.keyAt( i ) );
						restart = true;
						break;
					}
				}
			}
			
		}
		else
		{
			ownValues.put( node, false );
			node = null;
		}
		
		// A dropped node is replaced by its pruned parent; in a chain A, B, C with B empty, B's
		// call returns C and A's parent becomes C.
		if ( parent != null )
		{
			parent = pruneRecursive( parent, ownValues );
			
			if ( node == null )
				node = parent;
			else
				node.setParent( parent );
		}
		
		return node;
	}
	
	public static Date parseDateTime( String dateTime )
	{
		if ( dateTime != null )
		{
			// accepted formats
			final String[] formats =
			{
				"yyyy:MM:dd HH:mm:ss",
				"yyyy:MM:dd HH:mm",
				"yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd HH:mm"
			};

			// Formats are tried in order and the first that parses wins.
			for ( int i = 0; i < formats.length; i += 1 )
			{
				try
				{
					return new SimpleDateFormat( formats[i] ).parse( dateTime );
				}
				catch ( ParseException e ) { }
			}
		}

		return null;
	}
	
	/**
	 * Checks direct values first, then child IFDs; each child's slot is nulled while its subtree
	 * is checked, so a path leading back sees null and can't recurse forever.
	 */
	private static boolean hasOwnValues( PropertyNode node )
	{
		SparseArray<Object> properties = node.children;
		int n = properties.size(), i;
		boolean result = false;
		
		if ( n > 0 )
		{
			// check if any of our values are not IFDs (and null-values are ignored)
			for ( i = 0; i < n; i += 1 )
			{
				Object obj = properties.valueAt( i );
				if ( obj != null && !( obj instanceof PropertyNode ) )
					return true;
			}
			
			// do a recursive check if any IFD children have values
			for ( i = 0; i < n; i += 1 )
			{
				Object obj = properties.valueAt( i );
				
				if ( obj instanceof PropertyNode )
				{
					properties.setValueAt( i, null );
					result = hasOwnValues( (PropertyNode) obj );
					properties.setValueAt( i, obj );
					
					if ( result )
						break;
				}
			}
		}
		
		return result;
	}	
}
