/*
 * Holds text styling settings and serializes them in a fixed field order, with the font entry
 * handled by FontManager. readStyles reads a list made of a leading marker int, a version, a
 * count, and then for each style a size prefix followed by its fields. On reading, the outline
 * width, glow width and shadow blur are capped at 5.
 */
package com.ixrerel.PicSayUI.Legacy;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.FontManager;

public class TextStyle implements Drawable2.Persistable {
	
	public int fillColor;
	public int backColor;
	public int gradientEndColor;
	public boolean gradientEnabled;
	public boolean outlineEnabled;
	public int outlineColor;
	public float outlineWidth;
	
	public boolean glowEnabled;
	public int glowColor;
	public float glowWidth;
	
	public boolean shadowEnabled;
	public int shadowColor;
	public float shadowBlur;
	public float shadowDx, shadowDy;
	
	public int fontId;
	
	
	public static int readStyles( ArrayList<TextStyle> styles, InputStream inp ) throws IOException {
		int count = 0;
		DataInputStream dinp = new DataInputStream( inp );
		// If the marker does not match or the version is below 0x100, nothing is read and 0 is
		// returned.
		if( dinp.readInt() == 0x70637373 ) {
			int version = dinp.readInt();
			if( version >= 0x100 ) {
				count = dinp.readInt();
				for( int a = 0; a < count; a++ ) {
					int size = dinp.readInt();
					// Comparing available() before and after the read measures the bytes consumed.
					// The rest of the record's size is then skipped: for example, size 60 with 52
					// consumed skips 8.
					int avail = dinp.available();
					TextStyle style = new TextStyle();
					// The record size is passed as readFrom's version argument, which readFrom
					// does not read.
					style.readFrom( dinp, size );
					if( styles.add( style ) ) {
						avail -= dinp.available();
						avail = size - avail;
						if( avail > 0 ) {
							dinp.skipBytes( avail );
						}
					} else {
						count = a;
						break;
					}
				}
			}
		}
		// Returns the number of styles added. Read errors propagate, leaving any styles already
		// added in the list.
		return count;
	}
	
	public void resetDefaults() {
		fillColor = 0xffffffff;
		backColor = 0xff000000;
		gradientEnabled = false;
		gradientEndColor = 0xff808080;
		outlineEnabled = true;
		outlineColor = 0xff000000;
		outlineWidth = 2f;
		glowEnabled = false;
		glowColor = 0xff000000;
		glowWidth = 2f;
		shadowEnabled = false;
		shadowColor = 0x80000000;
		shadowBlur = 1f;
		shadowDx = shadowDy = 0;
		// readStyles does not call this. Styles read from a stream get every field from the data.
		fontId = -1;
	}

	@Override
	public void readFrom( DataInput inp, int version ) throws IOException {
		fillColor = inp.readInt();
		backColor = inp.readInt();
		gradientEndColor = inp.readInt();
		gradientEnabled = inp.readBoolean();
		outlineEnabled = inp.readBoolean();
		outlineColor = inp.readInt();
		outlineWidth = inp.readFloat();
		// Only the upper bound is enforced, so negative widths are kept as read.
		if( outlineWidth > 5f ) {
			outlineWidth = 5f;
		}
		glowEnabled = inp.readBoolean();
		glowColor = inp.readInt();
		glowWidth = inp.readFloat();
		if( glowWidth > 5f ) {
			glowWidth = 5f;
		}
		shadowEnabled = inp.readBoolean();
		shadowColor = inp.readInt();
		shadowBlur = inp.readFloat();
		if( shadowBlur > 5f ) {
			shadowBlur = 5f;
		}
		shadowDx = inp.readFloat();
		shadowDy = inp.readFloat();
		// The font entry comes last, mirroring writeFontEntry at the end of writeTo. The field
		// order here must match writeTo exactly.
		fontId = FontManager.getInstance().resolveFontIndex( inp );
	}

	@Override
	public void writeTo( DataOutput dout ) throws IOException {
		dout.writeInt( fillColor );
		dout.writeInt( backColor );
		dout.writeInt( gradientEndColor );
		dout.writeBoolean( gradientEnabled );
		dout.writeBoolean( outlineEnabled );
		dout.writeInt( outlineColor );
		dout.writeFloat( outlineWidth );
		dout.writeBoolean( glowEnabled );
		dout.writeInt( glowColor );
		dout.writeFloat( glowWidth );
		dout.writeBoolean( shadowEnabled );
		dout.writeInt( shadowColor );
		dout.writeFloat( shadowBlur );
		dout.writeFloat( shadowDx );
		dout.writeFloat( shadowDy );
		FontManager.getInstance().writeFontEntry( fontId, dout );
	}

}
