/*
 * Calls dismiss on the panel it was built with whenever its view is clicked.
 */
package unnamed;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final EditorPanel panel;

	CancelClickListener(EditorPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		this.panel.dismiss();
	}
}
