package com.ixrerel.PicSayUI.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSayUI.Legacy.PicObjectView;
import com.ixrerel.picsayfree.R;

import java.lang.ref.WeakReference;

import IxraRio.CGSize;

/**
 * BalloonPicker is a simple {@link ViewController} that shows a grid of
 * sample balloons.
 * <p>
 * Each item combines a {@link ShapeElement} styled balloon with a
 * sample text, and the user may select one. The selection is reported
 * to the associated {@link BalloonSelectionListener}.</p>
 */
public class BalloonPicker extends ViewController
        implements AdapterView.OnItemClickListener {

    /**
     * A simple listener interface to confirm the balloon selection.
     */
    public interface BalloonSelectionListener {
        /**
         * A balloon was selected in the picker.
         *
         * @param picker the picker that sent the selection
         */
        public void onSelected(BalloonPicker picker);
    }

    /**
     * The selected balloon shape in this sender.
     */
    int selected;

    /**
     * The font to be displayed in balloons.
     */
    int style;

    /**
     * The associated listener to call after a balloon selection.
     */
    private WeakReference<BalloonSelectionListener> listener;

    /**
     * The layout resource that is currently inflated.
     */
    int layoutId;

    /**
     * Instantiates a new balloon picker.
     *
     * @param activity the host activity
     */
    public BalloonPicker(ProgressActivity activity) {
        super(activity);
    }

    /**
     * Configures the default styling of this balloon picker.
     *
     * @param shape   the default shape type
     * @param fontId  the default font style id
     * @return this picker
     */
    public BalloonPicker setStyle(int shape, int fontId) {
        // The shape doubles as the grid position, since the adapter gives item n shape type n. It
        // reaches the grid only on the next rebuild that inflates a new layout.
        selected = shape;
        style = fontId;

        return this;
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#onLayoutChanged(int, int, int, int)
     */
    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
        super.onLayoutChanged(left, top, right, bottom);
        // Cheap when the layout resource is unchanged: only a switch between the portrait and
        // landscape grid re-creates views.
        rebuild();
    }

    /**
     * Sets the selection confirmation listener.
     *
     * @param listener the new current listener for balloon selections
     */
    public void setListener(BalloonSelectionListener listener) {
        BalloonSelectionListener cur = getListener();
        // Only a weak reference is kept, so the listener must be held strongly elsewhere or it
        // stops receiving selections once collected. Setting the current listener again keeps the
        // existing reference.
        if (cur != listener)
            this.listener = (listener == null) ? null :
                    new WeakReference<BalloonSelectionListener>(listener);
    }

    /**
     * Gets the current selection confirmation listener.
     *
     * @return the listener that was given with
     * {@link #setListener(BalloonSelectionListener)}
     */
    public BalloonSelectionListener getListener() {
        return (listener != null) ? listener.get() : null;
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#onContainerAttached()
     */
    @Override
    public void onContainerAttached() {
        rebuild();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(
     *  android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions equal shape types, so the position is stored directly as the selected
        // shape.
        selected = position;
        BalloonSelectionListener listener = getListener();
        if (listener != null)
            listener.onSelected(this);
    }

    /**
     * Gets the selection style.
     *
     * @return the currently selected ShapeElement style.
     */
    public int getSelected() {
        return selected;
    }

    /**
     * Rebuilds the internal UI pane using whatever parameters are currently
     * stored. The grid is only re-created when the required layout changed.
     */
    void rebuild() {
        AbsoluteLayout root = (AbsoluteLayout) getDocuments();
        CGSize size = root.getLayoutSize();
        float viewWidth = size.width;
        float viewHeight = size.height;
        int layout;

        // Large screens always use the portrait grid; on others a square root view counts as
        // landscape.
        if (!Graphics.isLargeScreen && !(viewWidth < viewHeight)) {
            layout = R.layout.balloons_land;
        } else {
            layout = R.layout.balloons;
        }

        // Zero means nothing has been inflated yet, so the first build removes no old grid.
        if (layoutId != layout) {
            if (layoutId != 0) {
                // The previous grid is found by the id assigned below, so the two must stay in
                // step.
                root.removeView(root.findViewById(android.R.id.list));
                if (!Graphics.isLargeScreen)
                    setIndex(7);
            }

            layoutId = layout;

            LayoutInflater inflater = (LayoutInflater) root.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated against root for its layout parameters, but added by hand only after its
            // frame is set.
            GridView gridView = (GridView) inflater.inflate(layout, root, false);

            gridView.setId(android.R.id.list);

            AbsoluteLayout.setFrameDp(gridView, 0, 0, viewWidth, viewHeight).setGravity(18);

            root.addView(gridView);

            // The font style is captured here, so a later setStyle shows only after the layout
            // switches.
            BalloonAdapter adapter = new BalloonAdapter(style);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setFocusableInTouchMode(true);
            // Carries the current shape over to the newly inflated grid.
            gridView.setSelection(selected);
        }
    }

    /**
     * A simple base adapter that provides {@link View} implementations that
     * render a {@link ShapeElement} as selectable image in a grid.
     */
    public static class BalloonAdapter extends BaseAdapter {

        /**
         * The string resource ids of the balloon labels.
         */
        private final int[] labels = new int[]{
                R.string.balloon_speech,
                R.string.balloon_rectangle,
                R.string.balloon_thought,
                R.string.balloon_whisper,
                R.string.balloon_rounded,
                R.string.balloon_scream,
                R.string.balloon_caption,
                R.string.balloon_pointer};

        /**
         * The font to use.
         */
        public final int style;

        /**
         * Instantiates a new balloon adapter.
         *
         * @param style the font id to use on each balloon
         */
        public BalloonAdapter(int style) {
            this.style = style;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getCount()
        */
        @Override
        public final int getCount() {
            // Eight labels give shape types 0 through 7.
            return labels.length;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getItem(int)
        */
        @Override
        public final Object getItem(int position) {
            // Items carry no data object; the click handler works from the position alone.
            return null;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getItemId(int)
        */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getView(int, android.view.View,
        *  android.view.ViewGroup)
        */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // The recycled view is ignored and a fresh view is built for every position.
            PicObjectView result = new PicObjectView(context);
            final float s = Scale.scale;

            result.scale = s;

            int itemWidth;
            int itemHeight;
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();

            if (parentWidth > parentHeight) {
                itemWidth = (int) (110 * s);
                // Landscape: two rows with one 12-unit gap. With s = 1.5 and a height of 600, (600
                // - 18) / 2 = 291.
                itemHeight = (parentHeight - (int) (12 * s)) / 2;
            } else {
                itemWidth = (int) (152 * s);
                // Portrait: four rows with three 12-unit gaps, the gap truncated before it is
                // tripled. With s = 2 and a height of 800, (800 - 24 * 3) / 4 = 182.
                itemHeight = (parentHeight - (int) (12 * s) * 3) / 4;
            }

            ShapeElement el = new ShapeElement();

            el.setTextSize(14.f);
            el.setTag(context.getString(labels[position]));
            // The label order must match the shape type numbering, since the position serves as
            // both.
            el.setShapeType(position);
            el.setFontId(style);

            result.picObject = el;
            result.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

            return result;
        }
    }
}
