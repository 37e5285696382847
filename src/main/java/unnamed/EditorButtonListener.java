/*
 * Click handler that asks the editor to hide its container 1.
 */
package unnamed;

import android.view.View;

import com.ixrerel.picsayfree.Editor;

public class EditorButtonListener implements View.OnClickListener {

	final Editor editor;
	
	public EditorButtonListener(Editor editor)
	{
		this.editor = editor;
	}
	
	@Override
	public void onClick(View v)
	{
		editor.hideContainer(1);
	}
}
