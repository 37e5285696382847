/*
 * A menu entry that has no panel and no filter (both factories return null) and shows the icon_pro
 * bitmap. Attaching a host view opens the upgrade page instead of a tool.
 */
package com.ixrerel.PicSayUI.Filters;

import android.annotation.SuppressLint;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.Controller;

import app.view.ProgressActivity;
import app.view.ViewController;

public class ProEffectsFilter extends FilterToolBase {

	@Override
	public ViewController createPanel(ProgressActivity context,
			PicDocument source) 
	{
		return null;
	}

	@Override
	public FilterBase createFilter() {
		return null;
	}

	@Override
	public int getTitleResId() {
		return R.string.pro_effects;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void setHostView(Controller value) {
		
	    ProgressActivity activity = value.getHostContext();
	    // Skipped when the host has no context or already shows a dialog, so a second dialog is
	    // never stacked on the first.
	    if (activity != null && !activity.isDialogShowing()) {
	        com.ixrerel.PicSayUI.Legacy.AppPrefs.openUpgradePage(activity, 2);
	    }
	}
	
	@Override
	public Object createProxyEffect(BitmapSprite source, TimImageProxy imageProxy) {
		return super.createIconBitmap(R.drawable.icon_pro);
	}

}
