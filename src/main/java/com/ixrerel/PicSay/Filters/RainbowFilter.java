/*
 * Amount filter whose native object is always the same six opaque colors, whatever the handle or
 * amount.
 */
package com.ixrerel.PicSay.Filters;

public class RainbowFilter extends AmountFilter {
	public static final int RAINBOW_COLORS[] = new int[] {
		0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF
	};

	@Override
	public Object _nativeObject(int handle, float amount) {
		return RAINBOW_COLORS;
	}
	
	@Override
	public int getTypeCode() {
		return 0x726E6277;
	}
}
