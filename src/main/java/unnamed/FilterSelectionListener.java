/*
 * Routes a list or spinner pick to the host's current Filter. When the position differs from
 * getIconRes, the filter selects that index. For slider filters, the top bar's label and the
 * bottom slider's range are then refreshed, and the canvas redraws.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.picsayfree.FilterTopBar;

class FilterSelectionListener implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	final EditorCanvas host;
	FilterSelectionListener(EditorCanvas host) {
		this.host = host;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Filter tool = host.tool;
		if(tool.getIconRes() != position) {
			tool.onSelectIndex(position);
			if(tool.hasSlider()) {
				((FilterTopBar) host.topBar).setRightText(tool.getLabel(), tool.getLabelColor());
				// The bottom bar may be absent, in which case only the label is updated.
				if(host.bottomBar != null) {
					((SliderView2) host.bottomBar).setRange(tool.getMinValue(), tool.getMaxValue(), tool.getValue(), tool.getScale());
				}
			}
			host.invalidate();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks reuse the selection path, so tapping an item runs the same update as selecting
		// it.
		onItemSelected(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
