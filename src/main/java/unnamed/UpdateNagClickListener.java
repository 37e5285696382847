/*
 * Click handler for the update tip bar. It launches the tip bar's intent, and while
 * pref_update_clicks is non-negative it counts each click down. When the count reaches zero it
 * resets the tip bar, clears the update cache and removes the counter.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixrerel.picsayfree.MainApp;
import com.ixrerel.picsayfree.PicSay;

public class UpdateNagClickListener implements View.OnClickListener
{
    final PicSay activity;
    
    public UpdateNagClickListener(final PicSay activity)
    {
        this.activity = activity;
    }
    
    public void onClick(final View view)
    {
        final Intent intent = this.activity.tipBar.getIntent();
        
        try
        {
            if (intent != null)
            {
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this.activity.getApplicationContext());
        
                // -1, the default for a missing key, disables counting, but the intent is still
                // launched.
                final int clicks = prefs.getInt("pref_update_clicks", -1);
        
                if (clicks >= 0)
                {
                    final int remaining = clicks - 1;
        
                    final SharedPreferences.Editor edit = prefs.edit();
        
                    // A stored 1 or less ends the countdown on this click.
                    if (remaining <= 0)
                    {
                        // no more nagging
                        this.activity.tipBar.reset();
                        MainApp.clearUpdateCache(this.activity);
                        edit.remove("pref_update_clicks");
                    }
                    else
                    {
                        edit.putInt("pref_update_clicks", remaining);
                    }
        
                    edit.commit();
                }
                
                // Launched after the counter is committed, so a launch that throws is still
                // counted; the empty catch swallows the exception.
                this.activity.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            
        }
    }
}
