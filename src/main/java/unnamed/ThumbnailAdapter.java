/*
 * Grid adapter that reads CategoryDialog's names, count and thumbnails on every call, so the grid
 * shows whatever has been loaded so far.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ThumbnailAdapter extends BaseAdapter {
    final CategoryDialog main;
    private Context context;

    public ThumbnailAdapter(CategoryDialog main, Context context) {
        this.main = main;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The grid stays empty until names is set, whatever count holds.
        return main.names != null ? main.count : 0;
    }

    @Override
    public Object getItem(int position) {
        return main.thumbnails[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;

        if (convertView == null)
        {
            i = new ImageView(context);
            i.setLayoutParams(new AbsListView.LayoutParams(90, 90));
            i.setAdjustViewBounds(false);
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else
            i = (ImageView)convertView;

        // View ids are one-based.
        i.setId(position + 1);

        Bitmap thumb = main.thumbnails[position];
        // A null thumbnail leaves a recycled view's previous image in place.
        if (thumb != null)
            i.setImageBitmap(thumb);

        return i;
    }
}
