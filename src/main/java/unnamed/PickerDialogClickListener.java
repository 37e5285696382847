/*
 * Applies the font picked in a dialog to the TextEdit's text layer, updates it again with the same
 * text and redraws the preview.
 */
package unnamed;

import android.content.DialogInterface;

class PickerDialogClickListener implements DialogInterface.OnClickListener {
	final TextEdit owner;
	
	PickerDialogClickListener(TextEdit parent) {
		owner = parent;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		owner.textLayer.setFontIndex(which);
		owner.textLayer.update(owner.textLayer.text, 0.0f, null);
		owner.preview.invalidate();
	}
}
