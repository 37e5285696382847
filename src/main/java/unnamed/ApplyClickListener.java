/*
 * Forwards each click on its view to the panel's onEnter method.
 */
package unnamed;

import android.view.View;

class ApplyClickListener implements View.OnClickListener {
	final EditorPanel panel;

	ApplyClickListener(EditorPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		this.panel.onEnter();
	}
}
