/*
 * On dialog dismissal, calls applyTool(false, false) when a canvas tool is set, then clears the
 * editor's dialog field.
 */
package unnamed;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final EditorCanvas host;

	DismissListener(EditorCanvas host) {
		this.host = host;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(host.editor.canvas.tool != null) {
			host.editor.canvas.applyTool(false, false);
		}
		host.editor.dialog = null;
	}
}
