/*
 * Handles taps in the filter list. Item id -1 opens the object filter list; any other id is used
 * as a FilterRegistry key, and the new filter is opened as a tool after the container is hidden.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.picsayfree.Editor;

public class FilterListItemClickListener implements AdapterView.OnItemClickListener {

	final Editor editor;
	final boolean animate;
	
	public FilterListItemClickListener(Editor editor, boolean animate)
	{
		this.editor = editor;
		this.animate = animate;
	}
	
	@Override
	public void onItemClick(AdapterView view, android.view.View v, int position, long id)
	{
		if (id == -1)
		{
			editor.showObjectFilters(true, true);
		}
		else
		{
			// An id that matches no key gives null, which is passed on as is.
			Filter filter = FilterRegistry.createFilter((int) id);
			editor.hideContainer(1);
			editor.canvas.openTool(filter, animate, 250, true);
		}
	}
}
