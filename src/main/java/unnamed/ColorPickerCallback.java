/*
 * Handles a colour-choice result for a ColorPanel: for code -1, it applies the Integer payload to
 * the panel and its colour button, and it always refreshes the editor.
 */
package unnamed;

import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.BarButton;
import com.ixrerel.ui.ColorButton;

class ColorPickerCallback implements OptionListener {
	final ColorPanel s;

	ColorPickerCallback(ColorPanel s) {
		this.s = s;
	}

	@Override
	public void onResult(int which, Object payload) {
		if (which != 0) {
			int value = ((Integer)payload).intValue();
			BarButton cb = (BarButton) this.s.view.findViewById(R.id.color);
			switch (which) {
				case -1:
					this.s.setColor(value);
					((ColorButton) cb).setColor(value);
					cb.animateToLayer(0, true, 250);
				break;
			}
		}
		((EditorCanvas)this.s.view).refresh(true);
	}
}
