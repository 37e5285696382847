/*
 * Each click sets the zoom to 1.05 times the current zoom about the stored focus point, then calls
 * animateToTarget(0L); two clicks give 1.1025 times.
 */
package unnamed;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {
	final EditorCanvas host;
	ZoomInClickListener(EditorCanvas host) {
		this.host = host;
	}

	@Override
	public void onClick(View view) {
		host.zoomAt(1.05f * host.zoom, host.focusPoint[0], host.focusPoint[1], false, host.inset);
		host.animateToTarget(0L);
	}
}
