/*
 * On a nonzero result id, sets host.owner's color button to values as an Integer; every result
 * then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;

class DialogResultHandler implements OptionListener {
	
	final PanelClickListener host;
	final Dialog dialog;
	
	DialogResultHandler(PanelClickListener panel, Dialog dialog) {
		this.host = panel;
		this.dialog = dialog;
	}

	public void onResult(int id, Object values) {
		if (id != 0)
			host.owner.colorButton.setColor((Integer) values);
		dialog.dismiss();
	}

}
