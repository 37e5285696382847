/*
 * Adapter for the balloon editor's list of text sizes. Each row shows the label from the
 * text_sizes string array at the same position, rendered at the matching size from
 * BalloonEditorDialog.textSizes and in the given typeface when one is set. The row count comes
 * from textSizes, so the label array needs at least as many entries.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

public class TextSizeAdapter extends BaseAdapter {
	final BalloonEditorDialog dialog;

	protected final LayoutInflater inflater;
	protected final CharSequence[] labels;
	protected final android.content.Context context;
	protected final android.graphics.Typeface typeface;
	
	public TextSizeAdapter(BalloonEditorDialog dialog, android.content.Context context, android.graphics.Typeface typeface) {
	    this.dialog = dialog;
	    this.context = context;
	    this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
	    this.labels = context.getResources().getTextArray(R.array.text_sizes);
	    this.typeface = typeface;
	}
	
	public final int getCount() {
		return BalloonEditorDialog.textSizes.length;
	}

	/**
	 * Rows carry no item object, so callers work from the position alone.
	 */
	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView;
	    if (convertView == null) {
	        rowView = inflater.inflate(R.layout.search_dropdown_item_1line, parent, false);
		} else {
			rowView = convertView;
		}
	    TextView text = (TextView) rowView.findViewById(R.id.text1);
	    text.setText(this.labels[position]);
	    // The size is taken in scaled pixels, the default unit of TextView.setTextSize(float).
	    text.setTextSize(BalloonEditorDialog.textSizes[position]);
	    // A null typeface leaves the row's current typeface in place.
	    if (typeface != null) {
	        text.setTypeface(typeface);
	    }
		return rowView;
	}
}
