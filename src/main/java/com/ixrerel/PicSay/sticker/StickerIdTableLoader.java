/*
 * Reads the raw id table, which holds a tag int, a 0x100 format int and a count, then for each
 * entry an int id, a long offset and a short that is read but not kept. Ids and offsets are
 * delivered as parallel arrays, and only when the count is positive.
 */
package com.ixrerel.PicSay.sticker;

import android.content.Context;

import com.ixrerel.Shared.ObjectTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class StickerIdTableLoader extends RawResourceLoader {
	private final static int kTypeIdTable = 0x70696473;

	int[] ids;

	long[] offsets;

	public static ObjectTask load(int id, Object listener, Method callback) {
		return getOrCreate(id, StickerIdTableLoader.class, listener, callback);
	}

	@Override
	protected boolean parse(InputStream stream, Context context)
			throws IOException {
		boolean wasLoaded = false;
		DataInputStream ds = new DataInputStream(stream);
		if (ds.readInt() == kTypeIdTable) {
			if (ds.readInt() == 0x100) {
				int count = ds.readInt();
				if (count > 0) {
					int[] ids = new int[count];
					long[] offsets = new long[count];
					short[] versions = new short[count];
					for (int i = 0; i < count; i++) {
						ids[i] = ds.readInt();
						offsets[i] = (long) ds.readLong();
						versions[i] = (short) ds.readShort();
					}

					this.ids = ids;
					this.offsets = offsets;
					// The loader itself is the result, so the manager's didLoadIds reads the ids
					// and offsets from its fields.
					deliverResult(this);
					wasLoaded = true;
				}
			}
		}
		return wasLoaded;
	}
}
