/*
 * Shows only a title label, and when hidden applies an integer action "apply" with value 1 to the
 * host content, then restarts it.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.Shared.SCKeyIntAction;

public class ApplyFilter extends FilterToolBase {

	@Override
	public void onAttach(Context context) {
		createTitleLabel(this.getLocalizedString(getTitleResId()));

	}

	@Override
	public void onHide() {
		SCKeyIntAction action = SCKeyIntAction.create("apply");
		action.setValue(1);
		this.getHost().getContent().applyAndRestart(action);
	}
}
