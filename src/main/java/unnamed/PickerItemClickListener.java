/*
 * Applies the style at the clicked position in TextEdit's shared style list to the text layer,
 * passing null text and -1, then redraws the preview.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class PickerItemClickListener implements AdapterView.OnItemClickListener {
	final TextEdit owner;
				
	PickerItemClickListener(TextEdit parent) {
		owner = parent;
	}
				
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		owner.textLayer.update(null, -1.0f, (TextStyle) TextEdit.styles.get(position));
		owner.preview.invalidate();
	}
}
