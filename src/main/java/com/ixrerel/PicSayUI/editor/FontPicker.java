package com.ixrerel.PicSayUI.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;
import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.FrameSet;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.ScreenStack;

import IxraRio.CGSize;

/**
 * A font picker is a simple control that presents the user a list of fonts
 * and provides corresponding selection events to its associated listener.
 */
public class FontPicker extends OptionPicker {

    /**
     * This alternate font picker does not show any user font sources.
     */
    boolean hideExtras;

    /**
     * Instantiates a new font picker.
     *
     * @param activity the host activity
     */
    public FontPicker(ProgressActivity activity) {
        super(activity);

        getTransition().text = activity.getString(R.string.font_picker_title);
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#setDisappearing(boolean)
     */
    @Override
    public void setDisappearing(boolean disappearing) {
        super.setDisappearing(disappearing);

        // The relayout is posted rather than run inline; either list may be absent, so each lookup
        // is checked.
        ReflectBase.post(new Runnable() {
            public void run() {
                View root = getDocuments();
                ListView listView;

                listView = (ListView) root.findViewById(R.id.panellist);
                if (listView != null)
                    listView.requestLayout();

                listView = (ListView) root.findViewById(R.id.list3);
                if (listView != null)
                    listView.requestLayout();
            }
        });
    }

    /*
    * (non-Javadoc)
    * @see app.view.ViewController#onContainerAttached()
    */
    @Override
    public void onContainerAttached() {
        AbsoluteLayout root = (AbsoluteLayout) getDocuments();
        CGSize size = root.getLayoutSize();
        float viewWidth = size.width;
        float viewHeight = size.height;
        // hideExtras suppresses both the extra-sources panel and the user font rows.
        boolean canReflect = !hideExtras;

        LayoutInflater inflater = (LayoutInflater) root.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup group;
        ListView listView;

        // now attach base-list
        group = (ViewGroup) inflater.inflate(R.layout.font_picker_list, root, false);

        AbsoluteLayout.setFrameDp(group, 0, 0, viewWidth, viewHeight).setGravity(18);

        root.addView(group);

        // we require Donut around here
        if (canReflect && PlatformCompat.sdkVersion < 4)
            canReflect = false;

        listView = (ListView) group.findViewById(R.id.list3);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // the extra fonts header of the panel list
                if (id == -1L) {
                    ScreenStack parent = (ScreenStack) getParent();
                    FontExtraPicker picker = new FontExtraPicker(parent.getHostContext());
                    // The extra picker reports to the same listener and takes this picker's place
                    // in the screen stack.
                    picker.setListener(getListener());

                    parent.replaceScreen(picker, true);
                } else {
                    OptionSelectionListener listener = getListener();
                    if (listener != null)
                        listener.onItemSelected(FontPicker.this, (int) id);
                }
            }
        });

        final float s = Scale.scale;

        if (canReflect) {
            FontManager fm;
            int estimatedCount;
            ListView panelList;
            View extra;
            TextView text;

            group.findViewById(R.id.panel).setVisibility(View.VISIBLE);

            panelList = (ListView) group.findViewById(R.id.panellist);
            panelList.setVerticalFadingEdgeEnabled(false);
            // Sharing the listener lets the header row be recognised by its id in one place.
            panelList.setOnItemClickListener(listView.getOnItemClickListener());

            extra = inflater.inflate(R.layout.font_item, panelList, false);
            text = (TextView) extra.findViewById(R.id.text1);
            text.setTypeface(Graphics.subtitlePaint.getTypeface());
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Graphics.subtitlePaint.getTextSize());
            text.setText(R.string.fonts_extra);

            // Any failure while drawing the arrow leaves the header row without it.
            try {
                // The arrow is drawn in 9 by 14 unscaled units and then scaled by s. With s = 2
                // the bitmap is 18 by 28 pixels and the 2-unit stroke is 4 pixels wide.
                float ww = 9 * s;
                float wh = 14 * s;

                Bitmap arrow = Bitmap.createBitmap(Math.round(ww), Math.round(wh),
                        Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(arrow);

                arrow.eraseColor(0x00000000);

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xff808080);
                p.setStrokeWidth(2.f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);

                Path path = new Path();

                // The chevron spans x 2..7 and y 2..12, so the round-capped stroke stays inside
                // the 9 by 14 unit bitmap.
                path.moveTo(2, 2);
                path.lineTo(7, 7);
                path.lineTo(2, 12);

                c.scale(s, s);
                c.drawPath(path, p);

                BitmapDrawable draw = new BitmapDrawable(extra.getContext().
                        getResources(), arrow);

                // A compound drawable is drawn only with explicit bounds; here they match the
                // bitmap size.
                draw.setBounds(0, 0, arrow.getWidth(), arrow.getHeight());
                text.setCompoundDrawables(null, null, draw, null);

            } catch (Throwable ignored) {
            }

            // The header is added before any adapter is set, which older ListView versions
            // require. The null adapter then leaves the header as the only row.
            panelList.addHeaderView(extra, null, true);

            panelList.setAdapter(null);

            fm = FontManager.getInstance();
            FrameSet primarySet = fm.primarySource;
            estimatedCount = 0;

            if (primarySet != null)
                estimatedCount = primarySet.getSize();

            // Without a primary set, or with an empty one, a font list load is requested and the
            // panel stays hidden.
            if (estimatedCount <= 0)
                FontExtraPicker.requestFontList(this, true, primarySet);

            if (estimatedCount <= 0)
                panelList.setVisibility(View.GONE);
        }

        // canReflect controls the user font rows, while hideExtras restricts the main list to
        // FontManager.weights.
        listView.setAdapter(new FontAdapter(listView, canReflect, hideExtras));
    }

    /**
     * A background task that loads the font entry with the given id.
     */
    static class FontLoadTask extends ObjectTask {
        final FontManager picker;
        final int fontId;

        /**
         * Initializes a new FontLoadTask
         *
         * @param fontId the font entry id to load
         */
        public FontLoadTask(int fontId) {
            this.fontId = fontId;
            this.picker = FontManager.getInstance();
        }

        /*
         * (non-Javadoc)
         * @see com.ixrerel.Shared.ObjectTask#doInBackground()
         */
        @Override
        public void doInBackground() {
            // Runs as the background task; on completion didLoadFontId retries the visible rows.
            picker.getEntryAt(fontId);
        }
    }

    /**
     * A simple adapter for mixed View items.
     * <p>
     * The first items produce font previews of user and built-in font
     * sources, and the last item is a pro-download.</p>
     */
    public static class FontAdapter extends BaseAdapter {
        /**
         * Whether only the fixed font id list of {@link FontManager} is shown.
         */
        boolean builtinFonts;

        /**
         * The list of user source fonts.
         */
        final int[] userFontIds;

        /**
         * Indicates if user font sources are listed.
         */
        public final boolean hasUserFonts;

        /**
         * A reference to the current ListView.
         */
        protected final AdapterView<?> listView;

        /**
         * The active view factory.
         */
        protected final LayoutInflater inflater;

        /**
         * The active font loader task.
         * <p>
         * If non-null, a font requested by this adapter is still being
         * loaded.</p>
         */
        ObjectTask loadTask;

        /**
         * Initializes a new font list data adapter.
         *
         * @param listView     the list view
         * @param canReflect   whether user font sources are listed first
         * @param builtinFonts use only the fixed font id list
         */
        public FontAdapter(AdapterView<?> listView, boolean canReflect,
                           boolean builtinFonts) {
            this.listView = listView;
            this.inflater = (LayoutInflater) listView.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            this.builtinFonts = builtinFonts;

            this.hasUserFonts = canReflect;
            // The user font ids are a snapshot; sources added later appear only in a newly built
            // adapter.
            this.userFontIds = canReflect ?
                    FontManager.getInstance().getUriEntryIndices() :
                    null;
        }

        @Override
        public int getItemViewType(int position) {
            int result;

            // Out-of-range positions get -1, which isEnabled treats as disabled.
            if (position < 0 || position >= getCount()) {
                result = -1;
            } else if (position == getCount() - 1) {
                // the last position is the pro fonts item
                result = 2;
            } else if (hasUserFonts) {
                result = 0;
                if (userFontIds != null) {
                    position -= userFontIds.length;
                }
            } else {
                result = 0;
            }
            return result;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            int vt = getItemViewType(position);

            // A recycled view already has the layout for its type, so only a missing one is
            // inflated.
            if (v == null) {

                if (vt == 0) {
                    v = inflater.inflate(R.layout.font_item, parent, false);

                } else if (vt == 1) {
                    v = inflater.inflate(R.layout.list_separator, parent, false);

                } else if (vt == 2) {
                    v = inflater.inflate(R.layout.export_list_item, parent, false);

                }
            }

            int[] userFonts = userFontIds;
            TextView text = (TextView) v.findViewById(R.id.text1);

            if (vt == 2) {
                // set icon for preview
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.icon_pro);

                text.setTextColor(0xff000000);
                text.setText(R.string.pro_fonts);

                text = (TextView) v.findViewById(R.id.text2);
                text.setText(R.string.pro_fonts_description);
                text.setTextColor(0xff333333);
            } else {
                // Font rows take their id from getItemId, so user rows use their stored ids and
                // built-in rows go through FontManager.weights.
                int fontId = (int) getItemId(position);

                FontManager fm = FontManager.getInstance();
                String name = fm.getFontName(fontId);

                if (name != null)
                    text.setText(name);
                else
                    text.setText(R.string.untitled);

                applyTypeface(v, position);

                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        builtinFonts ? 22 : 26);
            }

            return v;
        }

        /**
         * Attempts to apply the preferred {@link Typeface} from the active
         * FontManager associated with this adapter.
         * <p>
         * When the font is not loaded yet and no load task is running, this
         * method starts a task in the {@link TaskManager} that calls
         * {@link #didLoadFontId()} when done.
         *
         * @param v        the view to apply to
         * @param position the position in which this view exists
         * @return {@code false} if a new load task was started,
         * {@code true} otherwise.
         */
        public boolean applyTypeface(View v, int position) {
            boolean result;
            TextView text = (TextView) v.findViewById(R.id.text1);

            int fontId = (int) getItemId(position);
            FontManager display = FontManager.getInstance();
            FontManager.FontEntry entry = display.getEntry(fontId, false);

            if (entry != null) {
                text.setTypeface(entry.typeface);
                result = true;
            } else {
                text.setTypeface(Typeface.DEFAULT);
                // Only one load runs per adapter. While it is pending, other unloaded rows keep
                // the default typeface and report true, so callers do not stop on them.
                if (loadTask == null) {
                    loadTask = new FontLoadTask(fontId);
                    // didLoadFontId is found by name and must keep that name and an empty
                    // parameter list.
                    loadTask.addTarget(this,
                            ReflectBase.findMethod(getClass(), "didLoadFontId", new Class[0]));

                    // The target is attached before the task is queued and started, so its
                    // completion is never missed.
                    TaskManager.getInstance().addTask(loadTask);
                    loadTask.go();
                    result = false;
                } else {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Call back method that is invoked after this adapter's load task
         * completes successfully.
         */
        public void didLoadFontId() {
            ListView list = (ListView) listView;

            // reset temporary view state
            loadTask = null;

            // update the visible items
            int first = list.getFirstVisiblePosition();
            int count = list.getChildCount();

            // With loadTask cleared, applyTypeface can start the next load. The pass stops at the
            // first row that starts one, and that load's callback resumes the scan. For visible
            // rows 10-14 with row 12 unloaded, rows 10 and 11 are updated, row 12 starts a load,
            // and rows 13 and 14 are redone on its callback.
            for (int i = 0; i < count; i++) {
                // Child i sits at adapter position first + i.
                int pos = i + first;
                int vt = getItemViewType(pos);

                if (vt == 0) {
                    View v = list.getChildAt(i);

                    if (!applyTypeface(v, pos))
                        break;
                }
            }
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#areAllItemsEnabled()
        */
        @Override
        public boolean areAllItemsEnabled() {
            // False makes the list consult isEnabled for each row.
            return false;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getItem(int)
        */
        @Override
        public final Object getItem(int position) {
            return null;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#isEnabled(int)
        */
        @Override
        public boolean isEnabled(int position) {
            int vt = getItemViewType(position);
            // Only font rows and the pro row are clickable.
            return vt == 0 || vt == 2;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getItemId(int)
        */
        @Override
        public final long getItemId(int position) {
            // -1 marks an invalid position and -2 the pro row. The font picker's click handler
            // treats -1 as its header row.
            long result = -1;

            if (position >= 0 && position < getCount()) {
                if (position == getCount() - 1) {
                    // the pro fonts item
                    result = -2;
                } else if (hasUserFonts) {
                    if (userFontIds != null) {
                        if (position < userFontIds.length) {
                            // this position is a user api source
                            return userFontIds[position];
                        }
                        position -= userFontIds.length;
                    }
                    // In built-in mode the position indexes FontManager.weights; otherwise the
                    // position is itself the font id.
                    if (builtinFonts && position >= 0 && position < FontManager.weights.length) {
                        result = FontManager.weights[position];
                    } else {
                        result = position;
                    }
                } else {
                    if (builtinFonts && position >= 0 && position < FontManager.weights.length) {
                        result = FontManager.weights[position];
                    } else {
                        result = position;
                    }
                }
            }

            return result;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getViewTypeCount()
        */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /*
        * (non-Javadoc)
        * @see android.widget.Adapter#getCount()
        */
        @Override
        public final int getCount() {
            // Rows are the user fonts when listed, then the built-in or FontManager fonts, then
            // one pro row last. With 2 user fonts and 5 weights the count is 8: positions 0-1
            // user, 2-6 weights, 7 pro.
            int result = 0;

            if (builtinFonts) {
                result += FontManager.weights.length;
            } else {
                // Read live from FontManager, while the user font ids were captured once in the
                // constructor.
                result += FontManager.getInstance().getFontCount();
            }

            // add user fonts
            if (hasUserFonts && userFontIds != null)
                result += userFontIds.length;

            result += 1;

            return result;
        }

    }
}
