/*
 * When the delete confirmation dialog closes, the inverse of its checkbox is saved as
 * pref_confirmdelete in the app's default shared preferences.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ixrerel.picsayfree.PicSay;

public class ConfirmDeleteDismissListener implements DialogInterface.OnDismissListener
{
    final PicSay activity;
    final CheckBox checkBox;
    
    public ConfirmDeleteDismissListener(final PicSay activity, final CheckBox checkBox)
    {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    public void onDismiss(final DialogInterface dialog)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.activity.getApplicationContext());

        final SharedPreferences.Editor e = prefs.edit();

        // A ticked box is stored as false and an unticked one as true. commit writes synchronously
        // before onDismiss returns.
        e.putBoolean("pref_confirmdelete", ! this.checkBox.isChecked());
        e.commit();
    }
}
