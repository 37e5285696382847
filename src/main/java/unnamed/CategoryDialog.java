/*
 * Editor panel that lists the fixed prop categories and, once one is picked, fills a grid with
 * that category's thumbnails, then turns a tapped thumbnail into a layer for the editor.
 * selectCategory stops any running loader thread and clears stale state. It then starts a
 * ZipBitmapLoader on the category's raw resource stream. ThumbnailAdapter reads the names,
 * thumbnails and count, and ListUpdateHandler receives messages 1 and 2. onPause interrupts the
 * loader and drops both message kinds, so no queued update reaches the views after the panel is
 * paused.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.io.InputStream;

public class CategoryDialog extends EditorPanel implements AdapterView.OnItemClickListener {

    /**
     * The row index is the category number passed to selectCategory. Column 0 is the raw resource
     * streamed for the thumbnails, and its entry name also prefixes each layer's content name.
     * Column 1 is the title string.
     */
    final static int[][] categories = {
            { R.raw.eyes, R.string.eyes },
            { R.raw.hair, R.string.hair },
            { R.raw.hats, R.string.hats },
            { R.raw.romance, R.string.romance },
            { R.raw.celeb, R.string.celeb },
            { R.raw.symbols, R.string.symbols } };

    public CategoryDialog(Context context, int flags) {
        super(context, flags);
    }

    ListView listView;
    GridView gridView;
    ThumbnailAdapter adapter;

    String[] names;
    Bitmap[] thumbnails;
    /**
     * Index into categories. It is set to -1 when a different category is selected, before the new
     * one is stored.
     */
    int category;
    int count;

    volatile int loadCount;
    Thread loadThread;

    Handler handler = new ListUpdateHandler(this);


    @Override
    public void initViews(Bundle savedInstance) {
        Context context = this.context;

        inflateLayout(R.layout.dialog_props);
        super.initViews(savedInstance);

        View back = findView(R.id.back);
        if (back != null) {
            back.setOnClickListener(new HidePanelClickListener(this));
        }

        // Clicks on this category list go through GridItemClickListener, while the thumbnail grid
        // below reports to this class's onItemClick.
        ListView lv = (ListView)findView(android.R.id.list);
        // Fills the list with its own cache color hint so the painted background and the hint
        // match.
        lv.setBackgroundColor(lv.getCacheColorHint());
        lv.setOnItemClickListener(new GridItemClickListener(this));

        IconListAdapter2 adapter = new IconListAdapter2(this, context);
        lv.setAdapter(adapter);

        lv.setAnimationCacheEnabled(false);
        lv.setScrollingCacheEnabled(false);
        lv.requestFocus();
        listView = (ListView)lv;

        GridView grid = (GridView)findView(R.id.list2);
        grid.setOnItemClickListener(this);
        gridView = grid;

        if (isModal()) {
            TextView tv = (TextView)findView(R.id.title);
            tv.setText(R.string.prop_replace);
        }

        grid.setAnimationCacheEnabled(false);
        grid.setScrollingCacheEnabled(false);
    }

    /**
     * Back while the grid is showing calls showObjectFilters(false, true) instead of the base handling.
     * Key repeats are ignored.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0 && gridView.getVisibility() == View.VISIBLE) {
                Editor mainScreen = (Editor)context;
                mainScreen.showObjectFilters(false, true);
                return false;
            }
        }
        return super.onKey(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        // Both message kinds are dropped so the handler does not touch the views once the loader
        // has been interrupted.
        handler.removeMessages(2);
        handler.removeMessages(1);
    }

    void selectCategory(int type) {
        // Only one loader runs at a time; the old one is interrupted before anything else happens.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        handler.removeMessages(1);
        // Selecting the current category again keeps its names and thumbnails and only restarts
        // loading. A different category first clears them and detaches the grid adapter. A
        // negative type stops after this clearing and loads nothing.
        if (category != type) {
            names = null;
            thumbnails = null;
            category = -1;
            adapter = null;
            gridView.setAdapter(null);
        }
        if (type >= 0) {
            category = type;

            Resources res = context.getResources();
            InputStream is = res.openRawResource(CategoryDialog.categories[category][0]);
            // No loader is started when the stream is null, but the title and the grid are still
            // shown.
            if (is != null) {
                loadThread = new ZipBitmapLoader(this, is);
                loadThread.setPriority(Thread.NORM_PRIORITY);
                loadThread.start();
            }
            TextView tv = (TextView)findView(R.id.title2);
            tv.setText(categories[category][1]);

            Editor mainScreen = (Editor)context;
            mainScreen.showObjectFilters(true, true);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Bitmap thumb = thumbnails[position];
        if (thumb != null) {
            // Starts from the cell's position and is passed to computeOffset with the view. Adding
            // the padding and half the content size below gives the center of the cell's content
            // area.
            int offset[] = { view.getLeft(), view.getTop() };
            computeOffset(offset, view);

            int pickerSize = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            int pickerSizeH = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            float cx = offset[0] + view.getPaddingLeft() + pickerSize * 0.5f;
            float cy = offset[1] + view.getPaddingTop() + pickerSizeH * 0.5f;
            CurveLayer layer = new CurveLayer();

            int w = thumb.getWidth();
            int h = thumb.getHeight();

            int id0 = categories[category][0];
            Resources res = context.getResources();
            layer.setContent(res.getResourceEntryName(id0) + File.separatorChar + names[position], thumb, null);
            // A thumbnail that fits the padded cell keeps scale 1; a larger one is scaled by the
            // smaller of the two ratios. Example: an 84x84 content area and a 168x120 thumbnail
            // give min(0.5, 0.7) = 0.5.
            if (w <= pickerSize && h <= pickerSizeH)
                layer.setRect(cx, cy, 1, 0);
            else {
                float sz = Math.min((float)pickerSize / w, (float)pickerSizeH / h);
                layer.setRect(cx, cy, sz, 0);
            }
            // After the layer is handed over with -1, the tapped cell's drawable is cleared, so
            // the cell stays empty until it is bound again.
            notifyEditor(-1, layer);
            if (view instanceof ImageView) {
                ((ImageView)view).setImageDrawable(null);
            }
        }
    }

}
