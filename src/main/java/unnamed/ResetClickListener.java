/*
 * On click, resets the host's current tool to its original values and refreshes the top bar.
 */
package unnamed;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
	final EditorCanvas host;
	ResetClickListener(EditorCanvas host) {
		this.host = host;
	}

	@Override
	public void onClick(View view) {
		host.tool.resetToOriginal();
		host.refreshTopBar();
	}
}
