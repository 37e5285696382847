/*
 * Keeps bit 16 of the integer "pref_tip" preference in step with a checkbox: checking sets it,
 * unchecking clears it, and the other bits stay untouched.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class TipCheckListener2 implements android.widget.CompoundButton.OnCheckedChangeListener {
	final EditorCanvas canvas;
	
	TipCheckListener2(EditorCanvas canvas) {
		this.canvas = canvas;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = canvas.editor.prefs;
		int tipFlags = prefs.getInt("pref_tip", 0);
		int newFlags;
		if (isChecked) {
			newFlags = tipFlags | 16;
		} else {
			newFlags = tipFlags & ~16;
		}
		// Commits only when the bit actually changes, so repeated callbacks with the same state
		// write nothing.
		if (tipFlags != newFlags) {
			android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putInt("pref_tip", newFlags);
			prefsEdit.commit();
		}
	}

}
