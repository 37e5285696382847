/*
 * Opens the filter whose FilterRegistry key is the tapped item's id, hiding the container first
 * and opening the tool without animation.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.picsayfree.Editor;

public class FilterPresetClickListener implements AdapterView.OnItemClickListener {

	final Editor editor;
	
	public FilterPresetClickListener(Editor editor)
	{
		this.editor = editor;
	}
	
	@Override
	public void onItemClick(AdapterView view, View v, int position, long id)
	{
		editor.hideContainer(1);
		Filter filter = FilterRegistry.createFilter((int) id);
		editor.canvas.openTool(filter, false, 250, true);
	}
}
