/*
 * Lists resolution presets for a ResolutionDialogHelper. helper.scaledSizes holds one width-height
 * pair per row, matched by position with the preset name and explanation arrays loaded once from
 * resources. Each row shows the name, the formatted size and the explanation, with a pro tag on
 * every row but the first.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

/**
 * Adapter for displaying a list of predefined resolution presets.
 * Every preset after the first is marked as pro.
 */
final class ResolutionAdapter extends BaseAdapter {
	final ResolutionDialogHelper helper;
	private final LayoutInflater inflater;
	private final String[] presetNames, presetExplains;
	private final Resources resources;			
	
	public ResolutionAdapter(ResolutionDialogHelper helper, Context context) {
		this.helper = helper;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Resources res = context.getResources();
		resources = res;
		presetNames = res.getStringArray(R.array.resolution_presets); presetExplains = res.getStringArray(R.array.resolution_presets_explain);
	}

	public int getCount() {
		// Two ints per preset, so 8 entries give 4 rows; both string arrays need at least that
		// many items.
		return helper.scaledSizes.length / 2;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
		
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when given; one is inflated only otherwise.
		if (convertView == null) convertView = inflater.inflate(R.layout.resolution_list_item, parent, false);
		((ImageView)convertView.findViewById(R.id.icon)).setVisibility(View.GONE);
				
		// Index of the row's width, with its height right after it: row 2 reads indices 4 and 5.
		final int idx = position * 2;
		((TextView)convertView.findViewById(R.id.text1)).setText(presetNames[position]);
		final TextView res3 = (TextView)convertView.findViewById(R.id.text3);
		// Rows are recycled, so row 0 must hide the tag explicitly and later rows must set it
		// visible again.
		if (position <= 0) {
			res3.setVisibility(View.GONE);
		} else {
			res3.setText(resources.getString(R.string.pro));
			res3.setVisibility(View.VISIBLE);
		}
		final TextView res = (TextView)convertView.findViewById(R.id.resolution);
		res.setText(resources.getString(R.string.resolution_format, helper.scaledSizes[idx], helper.scaledSizes[idx + 1]));
		final TextView res2 = (TextView)convertView.findViewById(R.id.text2);
		res2.setText(presetExplains[position]);
				
		return convertView;	
	}
}
