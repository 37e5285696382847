/*
 * Shows the preference screen from the preferences XML resource and, on API 11 and later, enables
 * the action bar's up arrow; pressing up returns to the main activity.
 */
package com.ixrerel.PicSayUI;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import app.view.PlatformCompat;

import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;

//=================================================================================================

public class PicSayPreferences extends PreferenceActivity
{
    @TargetApi(11)
    private class ActionBarHelper
    {
        public ActionBarHelper()
        {
            ActionBar ab = PicSayPreferences.this.getActionBar();
            // getActionBar returns null when the window has no action bar; nothing is changed
            // then.
            if (ab != null)
            {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
    ActionBarHelper actionBarHelper;
    
    //-------------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // The helper, marked for API 11, is created only on those versions, so getActionBar is
        // never called on older ones.
        if (PlatformCompat.sdkVersion >= 11)
        {
            actionBarHelper = new ActionBarHelper();
        }
    }

    //-------------------------------------------------------------------
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                Intent intent = new Intent(this, main.class);
                // CLEAR_TOP finishes activities above an existing main activity in the task rather
                // than stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
