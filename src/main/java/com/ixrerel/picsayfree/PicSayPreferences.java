/*
 * Shows the settings screen built from the preferences XML resource, removing the
 * pressure-sensitivity option on devices flagged as pressure sensitive. The home action returns to
 * the main PicSay activity.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;

public class PicSayPreferences extends PreferenceActivity
{
	ActionBarHelper headerHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // The null checks let this step do nothing when the XML lacks either key.
        if (UIKit.DeviceConfig.pressureSensitive)
        {
        	final PreferenceCategory editor = (PreferenceCategory)findPreference("pref_cat_editor");
        	if (editor != null)
        	{
        		final Preference sensitive = findPreference("pref_pressuresensitive");
        		if (sensitive != null)
        		{
        			editor.removePreference(sensitive);
        		}
        	}
        }
        
        // ActionBarHelper is created only on API level 11 and above. Otherwise it stays null.
        if (UIKit.DeviceConfig.getSdkVersion() >= 11)
        {
        	headerHelper = new ActionBarHelper(this);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	boolean result = true;
    	switch (item.getItemId())
    	{
    	case android.R.id.home:
    		final Intent intent = new Intent(this, PicSay.class);
    		// CLEAR_TOP finishes the activities above an existing PicSay, this one included, so
    		// going home does not stack a new copy.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		break;
    	default:
    		// Other items go to the framework default, and its result is returned.
    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
    
}
