/*
 * Adds one float amount to a filter; merge compares or copies it, a zero amount means inactive,
 * and reset sets it back to zero.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

/**
 * Abstract filter which includes an amount property
 *
 */
public abstract class AmountFilter extends FilterBase {
	public float amount;

	@Override
	public float getEffectiveAmount() {
		return amount;
	}
	
	@Override
	public boolean merge(FilterBase sub, boolean apply) {
		boolean match = true;
		
		// sub must be an AmountFilter or the cast throws; the result is true only when both
		// amounts already match.
		final AmountFilter s = (AmountFilter)sub;
		if (amount != s.amount) {
			if (apply) amount = s.amount;
			match = false;
		}
		
		return match;
	}

	@Override
	public boolean isActive(HistoryDocument document) {
		return amount != 0;
	}
	
	@Override
	public void reset(HistoryDocument document) {
		if (amount != 0) {
			// Runs while amount still holds its old value, and is skipped when it is already zero.
			SCKeyValueAction.applyTo(document, SCKeyFloatAction.class, "amount");
			amount = 0;
		}
	}
}
