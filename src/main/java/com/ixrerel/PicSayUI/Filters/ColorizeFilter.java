/*
 * Adapts a HueFilter as the colorize tool and keeps its angle in shared preferences. applyToFilter
 * tests the angle against -1, and can reset it. loadPreferences sends a stored angle back through
 * the host document as a key action, so the preview restarts.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.SharedPreferences;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.HueFilter;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class ColorizeFilter
extends AngleFilter
{
	@Override
		public Object createProxyEffect(
				BitmapSprite sp,
				TimImageProxy proxy)
		{
			return applyProxyFilter(sp, proxy);
		}

	@Override
	public boolean shouldAnimate()
	{
		return false;
	}

	public boolean hasPreferences()
	{
		return true;
	}

	/**
	 * Return the resource ID of the title associated with this filter.  
	 */
	@Override
	public int getTitleResId()
	{
		return R.string.filter_colorize;
	}

	@Override
	public FilterBase createFilter()
	{
		return new HueFilter();
	}

	@Override
		public boolean applyToFilter(FilterBase filter, boolean restore)
		{
			// Returns true only when the angle is already -1. With restore set, a different angle
			// is reset to -1 but false is still returned, so the caller learns that the filter was
			// changed.
			HueFilter hf = (HueFilter) filter;
			float a = -1;
			boolean same = true;
			if (hf.angle != a)
			{
				if (restore)
					hf.angle = a;
				same = false;
			}
			return same;
		}
	
	@Override
	public void savePreferences(SharedPreferences storage)
	{
		HueFilter hf = (HueFilter) getFilter();
		SharedPreferences.Editor se = storage.edit();
		se.putFloat("filter_colr_value", hf.angle);
		se.commit();

	}
	
	@Override
	public void loadPreferences(SharedPreferences storage)
	{
		HueFilter hf = (HueFilter) getFilter();
		// The current angle is the fallback, so a missing key reads as equal and no action is
		// sent.
		float a = storage.getFloat("filter_colr_value", hf.angle);

		if (a != hf.angle)
		{
			HistoryDocument hlp = getHost().getContent();
			SCKeyFloatAction action = SCKeyFloatAction.createWithValue(this.angleKeys[0], a);
			hlp.applyAndRestart(action);
		}

	}

}
