/*
 * Radial filter in which type picks the type code and, for type 3, the amount scaling. The angle
 * is exposed on handle 3, and merge compares angle and type along with the inherited values.
 */
package com.ixrerel.PicSay.Filters;

public class RotateFilter extends CircularRadialFilter {
	public int type = 0;

	public float angle;

	@Override
	public float getEffectiveAmount() {
		// Type 3 maps an amount of 100 to 90.
		if (type == 3) return amount * 90.f / 100.f; 
		
		return super.getEffectiveAmount();
	}
	
	@Override
	public Object _nativeObject(int handle, float amount) {
		switch (handle) {
		case 3:
			return angle;
		default:
			return super._nativeObject(handle, amount);
		}
	}

	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = super.merge(blend, merge);

		final RotateFilter other = (RotateFilter)blend;
		
		if (angle != other.angle) {
			result = false;

			if (merge) angle = other.angle;
		}

		if (type != other.type) {
			result = false;

			if (merge) type = other.type;
		}

		return result;
	}

	@Override
	public int getTypeCode() {
		// Type 0 and any unknown value share one code.
		switch (type) {
		case 2:
			return 0x73747263;
		case 1:
			return 0x73706872;
		case 3:
			return 0x7477726C;
			
		case 0:
			return 0x62756C67;
		default:
			return 0x62756C67;
		}
	}
}
