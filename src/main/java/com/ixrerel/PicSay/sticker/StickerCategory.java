/*
 * Holds one sticker category as filled by the table loader: a name, a list of sticker slot
 * indexes, and an optional list of property keys and values that getValue searches one by one.
 */
package com.ixrerel.PicSay.sticker;

import app.core.ReflectBase;

public class StickerCategory extends ReflectBase {
	public String name;
	public int id;
	public short[] ids;
	
	short[] keys;
	Object[] values;

	public int findIndex() {
		int result = -1;
		if (id >= 0 && ids != null && id < ids.length) {
			result = id;
		}
		return result;
	}

	public Object getValue(int key) {
		Object result = null;
		short[] keys = this.keys;
		int count = (keys != null) ? keys.length : 0;
		for (int i = 0; i < count; i++) {
			if (keys[i] == key) {
				result = values[i];
				break;
			}
		}
		return result;
	}

	public int getCount() {
		return (ids != null) ? ids.length : 0;
	}
}
