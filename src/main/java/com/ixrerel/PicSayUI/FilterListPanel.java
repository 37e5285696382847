/*
 * Builds a filter list inside the controller's document view when its container attaches, and
 * hands each pick to a listener as a fresh instance of the chosen filter's class. The scroll
 * position goes into the StateStore on save; restoreState keeps the store, and applyScrollState
 * applies it once and then drops it. The nested adapter shows filter rows with thumbnails and
 * separator rows, caches each thumbnail effect per position, and keeps at most one asynchronous
 * render pending, rebinding visible rows when it finishes.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ReflectBase;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.ProEffectsFilter;
import com.ixrerel.PicSayUI.Legacy.FixedSizeDrawable;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

import IxraRio.CGSize;

import java.nio.ByteBuffer;

public class FilterListPanel extends ViewController implements AdapterView.OnItemClickListener {

    TimImageProxy thumbProxy, previewProxy;

    public static interface FilterListListener {
        public void onFilterPicked(FilterListPanel view, FilterToolBase filter);
        public void onPanelCancel(FilterListPanel view);
    }
    
    public FilterListPanel(ProgressActivity activity) {
        super(activity);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public FilterListPanel setProxies(TimImageProxy thumb, TimImageProxy preview) {
        thumbProxy   = thumb;
        previewProxy = preview;
        return this;
    }
    
    @Override
    public void saveState(StateStore state) {
        // With no container or list, zeros are saved, so a later restore scrolls to the top.
        int visibleIndex = 0;
        int visibleTop   = 0;
        if (hasContainer()) {
            ListView list = getListView();
            if (list != null) {
                visibleIndex = list.getFirstVisiblePosition();
                // The first child's top offset lets the restore put that row back at the same
                // pixel position, not just the same index.
                View row = list.getChildAt(0);
                if (row != null)
                    visibleTop = row.getTop();
            }
        }
        state.setInt(visibleIndex, "listIndex");
        state.setInt(visibleTop, "listTop");
        super.saveState(state);
    }

    FilterListListener listener;
    
    public void setListener(FilterListListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean matches(Object target) {
        if (super.matches(target))
            return true;

        // When the base class does not match, a present listener is told the panel was cancelled
        // and the call still reports a match; false comes back only when neither applies.
        FilterListListener listener = getListener();
        if (listener != null) {
            listener.onPanelCancel(this);
            return true;
        }
        
        return false;
    }    
    
    StateStore savedState;
    
    @Override
    public void restoreState(StateStore state) {
        // Kept for applyScrollState, which clears it after one use, so later calls do nothing
        // until restoreState runs again.
        savedState = state;
        super.restoreState(state);
        applyScrollState();
    }

    @Override
    public void setDisappearing(boolean value) {
        super.setDisappearing(value);
        // The list is looked up again inside the runnable and skipped if it is gone by then.
        ReflectBase.post(new Runnable() {
            @Override
            public void run() {
                ListView list = getListView();
                if (list != null)
                    list.requestLayout();
            }
        });
    }

    @Override
    public void onContainerAttached() {
        // The document view is cast to AbsoluteLayout, and the list is framed to fill its whole
        // layout size.
        AbsoluteLayout docView = (AbsoluteLayout) getDocuments();
        CGSize size = docView.getLayoutSize();
        float width  = size.width;
        float height = size.height;
        
        LayoutInflater inflater = (LayoutInflater) docView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView list = (ListView) inflater.inflate(R.layout.filter_list, docView, false);
        // This id is what getListView searches for later.
        list.setId(android.R.id.list);
        AbsoluteLayout.setFrameDp(list, 0.0f, 0.0f, width, height).setGravity(18);
        docView.addView(list);
        list.setAdapter(createAdapter());
        list.setOnItemClickListener(this);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    FilterListListener listener = getListener();
	    if (listener != null) {
	        Object object = parent.getAdapter().getItem(position);
	        // Rows whose item is not a FilterToolBase, such as separators, are ignored.
	        if (object instanceof FilterToolBase) {
                FilterToolBase filter = (FilterToolBase) object;
	            try {	                
	                // The default value is read from the list's own item and given to a new
	                // instance of its class, so the listener does not get the adapter's item. If a
	                // step throws, the listener gets whatever filter held then: the list's own
	                // item if newInstance failed.
	                int initialValue = filter.getDefaultValue();
                    filter = (FilterToolBase) filter.getClass().newInstance();
                    filter.onSelectionChanged(initialValue);
                } catch (Exception ignored) { }
                listener.onFilterPicked(this, filter);
            }
	    }
	}
	
	public ListAdapter createAdapter() {
	    // Returns null here, so the list built in onContainerAttached gets no adapter.
	    return null;
	}

	
    /**
     * Shows items from offset onward: FilterToolBase items become thumbnail rows (view type 0),
     * any other item a separator row (type 1).
     */
    public static class FilterListAdapter extends BaseAdapter {
        protected final LayoutInflater inflater;
        protected final AdapterView<?> listView;
        protected final Object[] items;
        protected int count;
        protected int offset;

        final int itemLayoutRes;
        final Object[] thumbCache;
        final BitmapSprite source;
        final TimImageProxy proxy;
        final int largeItemFrom;
        
        ObjectTask pendingRender;
        int pendingPosition;
        
        public FilterListAdapter(AdapterView<?> listView, Object[] items, int offset,
                boolean useFilters, int largeFrom, BitmapSprite source, ByteBuffer buffer)
        {
            this.listView = listView;
            this.inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayoutRes = R.layout.filter_list_item;

            this.items   = items;
            // getItem adds offset back, e.g. 10 items with offset 2 give count 8, and position 0
            // maps to items[2].
            this.count   = items.length - offset;
            this.offset  = offset;
            this.source  = source;
            this.largeItemFrom = largeFrom;
            
            Object[] thumbCache = null;
            TimImageProxy proxy = null;
            // Without useFilters, thumbCache stays null and bindThumbnail hides every thumbnail;
            // with filters but no source, proxy stays null.
            if (useFilters) {
                if (source != null) {
                    proxy = TimImageProxy.create(source.width, source.height, 3);
                    proxy.setScaleAndBounds(source.scale, source.bounds);
                    TimImageProxy parent  = TimImageProxy.create(source.width, source.height, 1);
                    parent.setScaleAndBounds(source.scale, source.bounds);
                    proxy.setParent(parent);
                }
                thumbCache = new Object[count];
            }
            this.proxy = proxy;
            this.thumbCache = thumbCache;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled per row, which disables separators.
            return false;
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            // Positions outside 0 to count - 1 give null.
            return position >= 0 && position < count ? items[position + offset] : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 2;
        }
    
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // -1 equals Android's ITEM_VIEW_TYPE_IGNORE, so views for null positions are not
            // recycled.
            if (item == null)
                return -1;
            if (item instanceof FilterToolBase)
                return 0;
            else
                return 1;
        }
    
        /** Binds the row's thumbnail; returns false while a render is still pending. */
        public boolean bindThumbnail(View row, int position) {
            ImageView thumbView = (ImageView) row.findViewById(R.id.icon);
            ViewGroup.LayoutParams thumbParams = thumbView.getLayoutParams();
            boolean configChanged = false;
            
            // Rows at or after largeItemFrom get a taller thumbnail and CENTER_INSIDE; earlier
            // rows use CENTER.
            boolean isLarge = position >= largeItemFrom;
            ImageView.ScaleType thumbScale = isLarge ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER;
            
            boolean keepFilter = true;
            Drawable d = null;
            ColorFilter filter = null;
            
            if (thumbCache != null) {
                Bitmap bitmap = null;
                if (source != null) {
                    // A source scale of 1 or more overrides either choice with FIT_CENTER.
                    if (source.scale >= 1.0f)
                        thumbScale = ImageView.ScaleType.FIT_CENTER;
                    // Landscape sources widen the thumbnail to 64 times Scale.scale; configChanged
                    // marks that the params must be reapplied.
                    if (source.width > source.height) {
                        int height = Math.round(64 * Scale.scale);
                        if (thumbParams != null && thumbParams.width != height) {
                            thumbParams.width = height;
                            configChanged = true;
                        }
                    }
                    // The source bitmap is shown when no effect exists or creating one fails.
                    if (source.isReady())
                        bitmap = source.getBitmap();
                }

                Object effect = thumbCache[position];
                if (effect == null) {
                    try {
                        FilterToolBase item = (FilterToolBase) getItem(position);
                        // The shared proxy is passed only when no render is pending, so at most
                        // one render uses it.
                        effect = item.createProxyEffect(source, pendingRender == null ? proxy : null);
                    } catch (Throwable t) {
                        // Any failure, including an item that is not a FilterToolBase, falls back
                        // to the source bitmap, which is then cached; a null bitmap caches
                        // nothing, so the next bind tries again.
                        effect = bitmap;
                    }
                    if (effect instanceof ObjectTask) {
                        // Only one render runs at a time; the result arrives in didRenderThumbnail.
                        pendingRender = (ObjectTask) effect;
                        pendingRender.addTarget(this, ReflectBase.findMethod(getClass(), "didRenderThumbnail", new Class[]{BitmapSprite.class}));
                        // pendingPosition tells didRenderThumbnail which cache slot to fill, and
                        // keepFilter = false tells the caller a render was started.
                        pendingPosition = position;
                        keepFilter = false;
                    } else if (effect != null) {
                        thumbCache[position] = effect;
                    }
                }
                // A ColorFilter effect tints the source bitmap and a Bitmap effect replaces it;
                // any other effect leaves both as they were.
                if (effect instanceof ColorFilter)
                    filter = (ColorFilter) effect;
                else if (effect instanceof Bitmap)
                    bitmap = (Bitmap) effect;
                                
                int height = isLarge ? 52 : 48;
                // E.g. Scale.scale 1.5 gives 78 pixels for large rows and 72 for others.
                height = Math.round(height * Scale.scale);
                if (thumbParams != null && thumbParams.height != height) {
                    thumbParams.height = height;
                    configChanged = true;
                }
                thumbView.setVisibility(View.VISIBLE);
                if (bitmap != null) {
                    d = new BitmapDrawable(row.getContext().getResources(), bitmap);
                    // Bitmap smoothing follows Graphics.supportsLayers.
                    d.setFilterBitmap(Graphics.supportsLayers);
                } else {
                    // With no bitmap the tint is dropped and a FixedSizeDrawable of the source's
                    // size fills the slot; with no source either, the image is cleared.
                    filter = null;
                    if (source != null)
                        d = new FixedSizeDrawable((int)source.width, (int)source.height);
                }
            } else {
                thumbView.setVisibility(View.GONE);
                filter = null;
            }

            // Params are reassigned only when a size changed, since setLayoutParams requests a new
            // layout.
            if (configChanged)
                thumbView.setLayoutParams(thumbParams);
            thumbView.setScaleType(thumbScale);
            thumbView.setImageDrawable(d);
            thumbView.setColorFilter(filter);

            return keepFilter;
        }

        /**
         * Clears pendingRender so the next bind may start a render, caches the bitmap only if the
         * sprite is ready, then rebinds visible filter rows in order, stopping at the first row
         * that starts another render.
         */
        public void didRenderThumbnail(BitmapSprite sprite) {
            pendingRender = null;
            if (sprite != null && sprite.isReady())
                thumbCache[pendingPosition] = sprite.getBitmap();
            
            AdapterView<?> list = listView;
            int offset = list.getFirstVisiblePosition();
            int count  = list.getChildCount();
            for (int i = 0; i < count; ++i) {
                // Child index i maps to adapter position i plus the first visible position.
                int position = i + offset;
                if (getItemViewType(position) == 0) {
                    View row = list.getChildAt(i);
                    if (!bindThumbnail(row, position))
                        break;
                }
            }
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            
            // Reuse existing views if safe.
            int type = getItemViewType(position);
            // Filter rows are tagged null and separators with the adapter, so a recycled view is
            // reused only when its tag matches the row's type.
            Object tag = type == 0 ? null : this;
            if (convertView == null || convertView.getTag() != tag) {
                if (type == 0) {
                    convertView = inflater.inflate(itemLayoutRes, parent, false);
                    TextView textView = (TextView) convertView.findViewById(R.id.text1);
                    textView.setTypeface(Graphics.subtitlePaint.getTypeface());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Graphics.subtitlePaint.getTextSize());
                } else if (type == 1) {
                    convertView = inflater.inflate(R.layout.list_separator, parent, false);
                }
                convertView.setTag(tag);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text1);
            // Both row layouts are expected to hold text1, since every row's label comes from
            // item.toString().
            textView.setText(item.toString());

            if (type != 1) {
                bindThumbnail(convertView, position);
                TextView detailText = (TextView) convertView.findViewById(R.id.text2);
                if (detailText != null) {
                    // Only ProEffectsFilter rows show the description line; layouts without text2
                    // skip it.
                    if (item instanceof ProEffectsFilter) {
                        detailText.setVisibility(View.VISIBLE);
                        detailText.setText(R.string.pro_effects_description);
                    } else {
                        detailText.setVisibility(View.GONE);
                    }
                }
            }
            
            return convertView;
        }

        @Override
	    public boolean isEnabled(int position) {
	        Object item = getItem(position);
	        // Separators are disabled, while out-of-range positions, whose item is null, count as
	        // enabled.
	        return item == null || item instanceof FilterToolBase;
	    }
    }
    
    
    public FilterListListener getListener() {
        return listener;
    }
    
    ListView getListView() {
        // Finds the list by the id set in onContainerAttached.
        return (ListView) getDocuments().findViewById(android.R.id.list);
    }
    
    public void applyScrollState() {
        // savedState is cleared before use, so each restore is applied at most once.
        StateStore state = savedState;
        if (state != null) {
            savedState = null;
            int visibleIndex = state.getInt("listIndex");
            int visibleTop   = state.getInt("listTop");
            getDocuments();
            getListView().setSelectionFromTop(visibleIndex, visibleTop);
        }

    }
    
}
