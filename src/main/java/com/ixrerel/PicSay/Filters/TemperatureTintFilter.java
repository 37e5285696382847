/*
 * Holds temperature and tint as one filter: merge compares or copies both, either one being
 * nonzero makes it active, and reset zeroes each.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

public class TemperatureTintFilter extends FilterBase {
	public float temperature, tint;
	
	@Override
	public float getEffectiveAmount() {
		// Only temperature counts as the effective amount; tint is reached through _nativeObject.
		return temperature;
	}
	
	@Override
	public Object _nativeObject(int nativePtr, float amount) {
		// Returns tint as a boxed Float whatever the index or amount.
		return tint;
	}
	
	@Override
	public boolean merge(FilterBase sub, boolean apply) {
		boolean match = true;
		
		final TemperatureTintFilter s = (TemperatureTintFilter)sub;
		if (temperature != s.temperature) {
			if (apply) temperature = s.temperature;
			match = false;
		}
		
		if (tint != s.tint) {
			if (apply) tint = s.tint;
			match = false;
		}
		
		return match;
	}
	
	@Override
	public boolean isActive(HistoryDocument document) {
		return (temperature != 0 || tint != 0);
	}
	
	@Override
	public int getTypeCode() {
		return 0x74656D70;
	}
	
	@Override
	public void reset(HistoryDocument document) {
		if (temperature != 0) {
			// Each key is recorded only if that value changes, and before it is zeroed.
			SCKeyValueAction.applyTo(document, SCKeyFloatAction.class, "temperature");
			temperature = 0;
		}
		if (tint != 0) {
			SCKeyValueAction.applyTo(document, SCKeyFloatAction.class, "tint");
			tint = 0;
		}
	}
}
