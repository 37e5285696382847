/*
 * Groups a text string with up to three views in public fields.
 */
package app.view;

import app.core.ReflectBase;

import android.view.View;

public final class ViewHolder extends ReflectBase {
	
	public String text;
	public View primaryView;
	public View secondaryView;
	public View tertiaryView;

}
