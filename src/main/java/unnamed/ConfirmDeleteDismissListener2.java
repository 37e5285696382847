/*
 * When the dialog is dismissed, clears the gallery's pending file and saves the checkbox choice to
 * preferences.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ixrerel.picsayfree.SessionGallery;

public class ConfirmDeleteDismissListener2 implements DialogInterface.OnDismissListener {
  
  final SessionGallery gallery;
  final CheckBox checkBox;
    
  public ConfirmDeleteDismissListener2(final SessionGallery g, final CheckBox c) {
    gallery = g;
    checkBox = c;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    gallery.pendingDeleteFile = null;
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(gallery.getApplicationContext()).edit();
    // Stored inverted: a checked box writes false for pref_confirmdelete, and commit writes it
    // synchronously.
    prefs.putBoolean("pref_confirmdelete", !checkBox.isChecked());
    prefs.commit();
  }
  
}
