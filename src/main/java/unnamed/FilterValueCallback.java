/*
 * Result callback for a text style option. A non-zero id writes the result into style slot index
 * of the text layer, then refreshes the layer and the preview; the panel is removed in every case.
 */
package unnamed;

import com.ixrerel.picsayfree.Editor;

class FilterValueCallback implements OptionListener
{
	final OptionClickListener2 owner;
	final int index;
	
	FilterValueCallback(OptionClickListener2 owner, int index) {
		this.owner = owner;
		this.index = index;
	}
	
	@Override
	public void onResult(int id, Object label) {
		if (id != 0) {
			// label must be an Integer; anything else throws ClassCastException.
			owner.textEdit.textLayer.setStyleValue(index, ((Integer) label).intValue());
			owner.textEdit.textLayer.update(null, -1, null);
			owner.textEdit.preview.invalidate();
		}
		((Editor)owner.textEdit.context).canvas.removePanel(true);
	}
}
