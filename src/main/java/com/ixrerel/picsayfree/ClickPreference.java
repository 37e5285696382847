/*
 * A preference row that, when tapped, deletes the stored pref_confirmdelete entry from its shared
 * preferences and commits that removal synchronously.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

public class ClickPreference extends Preference {

	public ClickPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onClick() {
		SharedPreferences.Editor e = this.getSharedPreferences().edit();
		e.remove("pref_confirmdelete");
		e.commit();		
	}
}
