/*
 * Click handler that zooms the editor out by a factor of 1.05 around its focus point, then calls
 * animateToTarget with 0.
 */
package unnamed;

import android.view.View;

class OverlayActionListener implements View.OnClickListener {
	final EditorCanvas canvas;
	
	OverlayActionListener(EditorCanvas canvas) {
		this.canvas = canvas;
	}
	
	@Override
	public void onClick(View v) {
		canvas.zoomAt(canvas.zoom / 1.05f, canvas.focusPoint[0], canvas.focusPoint[1], false, canvas.inset);
		canvas.animateToTarget(0L);
	}

}
