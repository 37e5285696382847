/*
 * Shows the about screen: an HTML-formatted footer, the installed version name, a support link
 * handled by HelpClickListener and a hidden EULA view. On API 11 and later it sets up
 * ActionBarHelper, and the home item returns to PicSay.
 */
package com.ixrerel.picsayfree;

import UIKit.DeviceConfig;
import unnamed.HelpClickListener;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {

	ActionBarHelper actionBarHelper;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The layout must be set before any findViewById call below.
	    setContentView(R.layout.about);
	    
	    ((TextView) findViewById(R.id.bottom)).setText(Html.fromHtml(getString(R.string.about_bottom)));
	    
	    // Shown when the package lookup fails.
	    String version = "?";
		try {
			PackageInfo pi =getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the version stays "?"
		}
		
		((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, version));
	    
	    final TextView sup = (TextView)findViewById(R.id.support);
	    sup.setOnClickListener(new HelpClickListener(this));
	    
	    ((TextView)findViewById(R.id.eula)).setVisibility(View.GONE);

		// On older systems actionBarHelper stays null.
		if(DeviceConfig.getSdkVersion() >= 11){
			actionBarHelper = new ActionBarHelper(this);
		}
	}	    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	      // Hide the current activity and take us back to the enclosing one.
	      Intent intent = new Intent(this, PicSay.class);
	      // CLEAR_TOP removes the activities above an existing PicSay instead of stacking a second
	      // copy.
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      startActivity(intent);
	      return true;
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	  }

}
