/*
 * Hides the object filter list when list2 is visible; a click while it is not visible does
 * nothing.
 */
package unnamed;

import android.view.View;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

public class HideListClickListener implements View.OnClickListener {

	final Editor editor;
	
	public HideListClickListener(Editor editor)
	{
		this.editor = editor;
	}
	
	@Override
	public void onClick(View view)
	{
		View list = editor.findViewById(R.id.list2);
		if (list.getVisibility() == View.VISIBLE)
			editor.showObjectFilters(false, true);
	}
}
