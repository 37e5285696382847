/*
 * Adapter for a menu of colour choices; each row shows a label from the style_colors array and an
 * icon tinted with that row's colour.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

public class IconMenuAdapter extends BaseAdapter {
	protected final Context context;
	protected final LayoutInflater inflater;

	final int[] iconIds;
	final int[] iconColors;
	/**
	 * The count is given separately, so ids and colors need at least count entries.
	 */
	final int count;

	protected CharSequence[] labels;

	public IconMenuAdapter(Context context, int[] ids, int[] colors, int count) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.iconIds = ids;
		this.iconColors = colors;
		this.count = count;

		// Labels are looked up by the value in iconIds, not by position.
		this.labels = context.getResources().getTextArray(R.array.style_colors);
	}

	@Override
	public final int getCount() {
		return this.count;
	}

	@Override
	public final Object getItem(int position) {
		// There are no item objects; a row is identified by getItemId, which is its position.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view;
		if (v == null) {
			view = inflater.inflate(R.layout.icon_menu_list_item, parent, false);
		} else {
			view = v;
		}

		TextView t1 = (TextView) view.findViewById(R.id.text1);
		t1.setText(this.labels[this.iconIds[position]]);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// Skipped when the layout has no icon view.
		if (icon != null) {
			Resources r = this.context.getResources();

			// Each binding decodes both bitmaps and wraps them in a new MaskedBitmapDrawable
			// carrying this row's colour.
			Bitmap icons = BitmapFactory.decodeResource(r, R.drawable.btn_icon_color);
			Bitmap colors = BitmapFactory.decodeResource(r, R.drawable.btn_color_multiply);

			MaskedBitmapDrawable md = new MaskedBitmapDrawable(icons, colors);
			md.color = this.iconColors[position];
			icon.setImageDrawable(md);

			icon.setScaleType(ImageView.ScaleType.CENTER);
		}
		return view;
	}
}
