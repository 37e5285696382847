/*
 * Forwards each click on the view to the host canvas as applyTool(true, false).
 */
package unnamed;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
	final EditorCanvas host;

	ActionClickListener(EditorCanvas host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		host.applyTool(true, false);
	}
}
