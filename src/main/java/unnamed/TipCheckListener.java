/*
 * Mirrors a checkbox into the 8 flag of the integer preference pref_tip, keeping its other bits.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixrerel.picsayfree.Editor;

public class TipCheckListener implements CompoundButton.OnCheckedChangeListener {

  public TipCheckListener(Editor editor2) {
    editor = editor2;
  }

  final Editor editor;

  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked) {
    SharedPreferences prefs = editor.prefs;
    int flags = prefs.getInt("pref_tip", 0);
    int newFlags = checked ? flags | 8 : flags & ~8;
    // Writes only when that bit changes; commit saves synchronously.
    if (flags != newFlags) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.putInt("pref_tip", newFlags);
      edit.commit();
    }
  }
}
