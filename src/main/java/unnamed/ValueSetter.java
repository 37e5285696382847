/*
 * Callback for a color choice. A non-zero result stores the selected Integer in color slot index,
 * updates the shaders and the preview, and the panel is removed whatever the result.
 */
package unnamed;

import com.ixrerel.picsayfree.Editor;

class ValueSetter implements OptionListener
{
	final ApplyChoiceListener owner;
	final int index;
	
	ValueSetter(ApplyChoiceListener owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}
	
	@Override
	public void onResult(int resultCode, Object selection)
	{
		if (resultCode != 0) {
			owner.owner.editor.setColorSlot(index, ((Integer)selection).intValue());
			owner.owner.editor.updateShaders();
			owner.owner.preview.invalidate();
		}
		((Editor)owner.owner.context).canvas.removePanel(true);
	}
}
