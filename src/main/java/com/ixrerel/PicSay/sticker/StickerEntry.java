/*
 * Holds one sticker request, including its numeric code, its slot index and offset in the id
 * table, and the decoded result fields that the loader fills. The high bits of the code give the
 * type and the low ten bits give the number within that type. Entries built from a name start with
 * index -1, and resolve gives them an index and offset later.
 */
package com.ixrerel.PicSay.sticker;

import android.graphics.ColorMatrix;
import android.graphics.Picture;

import app.core.ReflectBase;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.picture.StrokeStyle;

public final class StickerEntry extends ReflectBase {
	final private String keyString;
	public ColorMatrix colorMatrix;

	private final int code;

	public int index = -1;
	public int flags;

	int refCount;

	/**
	 * True if the sticker was decoded from vector data.
	 */
	boolean loaded;

	long offset = -1;

	public boolean pending;

	public BitmapSprite image;

	public Picture picture;

	public StrokeStyle content;

	public StickerEntry(int code, long offset, int index, Object prop, int flags) {
		if (prop instanceof ColorMatrix)
			colorMatrix = (ColorMatrix) prop;
		this.flags = flags;
		this.index = index;
		this.code = code;
		this.keyString = String.valueOf(code);
		this.offset = offset;
	}

	public StickerEntry(String name, Object prop, int flags) {
		this.keyString = name;

		if (prop instanceof ColorMatrix)
			colorMatrix = (ColorMatrix) prop;
		this.flags = flags;

		int value = 0;
		try {
			// A name that is not numeric leaves the code at 0.
			value = Integer.parseInt(name);
		} catch (NumberFormatException e) {
		}

		this.code = value;
	}

	/**
	 * The type is the code without its low ten bits; for example, code 102431 gives type 100.
	 */
	public int getType() {
		return code >> 10;
	}

	public boolean resolve(int[] ids, long[] offsets) {
		boolean wasLoaded = false;

		int typeid = code >> 10;
		// This is a special case: type 100 with low bits 31 (code 102431, for example) needs no
		// table row. Index 0x10000 tells the loader to build a straight line shape instead of
		// reading a file.
		if (typeid == 100 && (code & 0x3ff) - 1 == 30) {
			index = 0x10000;
			offset = 0;
			wasLoaded = true;
		} else {
			int count = ids.length;
			for (int i = 0; i < count; i++) {
				if (ids[i] == code) {
					index = i;
					offset = (long) offsets[i];
					wasLoaded = true;
					break;
				}
			}
		}

		return wasLoaded;
	}

	public String getKey() {
		return this.keyString;
	}

	public boolean isReferenced() {
		return refCount > 0;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getStringId() {
		return getKey();
	}
}
