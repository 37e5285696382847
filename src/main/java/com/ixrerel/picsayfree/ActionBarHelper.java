/*
 * Constructing one does the whole job; nothing needs to keep the instance afterwards.
 */
package com.ixrerel.picsayfree;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Shows the up arrow in an activity's action bar (API level 11 and above).
 */
class ActionBarHelper {
	ActionBarHelper(Activity activity) {
		ActionBar ab = activity.getActionBar();
		// getActionBar can return null, for example with a theme that has no action bar.
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
}
