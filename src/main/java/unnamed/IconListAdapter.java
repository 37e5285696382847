/*
 * Adapter that shows chosen filter-table rows as list items with a label and a centred icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

/**
 * Lists rows of FilterRegistry.filterTable picked by iconIndices: column 0 is the id, 1 the label, 2 the
 * icon resource.
 */
public class IconListAdapter extends BaseAdapter {
	/**
	 * Maps each list position to a filter-table row; its length is the item count.
	 */
	protected int[] iconIndices;

	protected final View parentView;
	protected final LayoutInflater inflater;

	public IconListAdapter(View parent, int[] indices, Bitmap sourceBitmap) {
		this.parentView = parent;
		this.inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.iconIndices = indices;
	}

	@Override
	public int getCount() {
		return this.iconIndices.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not a table row; the filter id comes from getItemId.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return FilterRegistry.filterTable[this.iconIndices[position]][0];
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view;
		if (v == null) {
			// Inflates only when no recycled view is offered; every field is set again below.
			view = inflater.inflate(R.layout.icon_list_item, parent, false);
		} else {
			view = v;
		}

		int tag = this.iconIndices[position];

		TextView t1 = (TextView) view.findViewById(R.id.text1);
		t1.setText(FilterRegistry.filterTable[tag][1]);

		ImageView i = (ImageView) view.findViewById(R.id.icon);
		i.setScaleType(ImageView.ScaleType.CENTER);
		i.setImageResource(FilterRegistry.filterTable[tag][2]);

		ImageView icon2 = (ImageView) view.findViewById(R.id.icon2);
		TextView t3 = (TextView) view.findViewById(R.id.text3);
		// The secondary text and icon are hidden when the layout has them, leaving only the label
		// and the icon.
		if (t3 != null) {
			t3.setVisibility(View.GONE);
		}
		if (icon2 != null) {
			icon2.setVisibility(View.GONE);
		}

		return view;
	}
}
