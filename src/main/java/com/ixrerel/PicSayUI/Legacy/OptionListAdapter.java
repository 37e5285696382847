/*
 * Builds the rows of a style option list for a text editor. Each position pairs an option id,
 * which also indexes the style_colors name array used for the row title, with an int value whose
 * meaning depends on the id: a color, a font index, a segment index, or float bits read back with
 * Float.intBitsToFloat. getView renders a tinted swatch, a formatted value or a three-way size
 * control. The size control reports releases to the owning TextEditPopover and closes the
 * activity's dialog.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.view.ProgressActivity;
import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.FontManager.FontEntry;
import com.ixrerel.PicSayUI.editor.TextEditPopover;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.SegmentedIconDrawable;

import java.text.NumberFormat;

public class OptionListAdapter extends BaseAdapter {
    final ProgressActivity activity;

    /**
     * The row count is given separately from the arrays, so both arrays must have at least count
     * entries.
     */
    final int count;
    final int[] optionIds;
    final int[] optionValues;
    protected final LayoutInflater inflater;
    protected CharSequence[] colorNames;

    TextEditPopover owner;

    public OptionListAdapter(ProgressActivity activity, int[] optionIds, int[] optionValues, int count) {
        super();
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.optionIds = optionIds;
        this.optionValues = optionValues;
        this.count = count;

        final Resources res = activity.getResources();
        this.colorNames = res.getTextArray(R.array.style_colors);
    }

    public OptionListAdapter(TextEditPopover owner, int[] optionIds, int[] optionValues, int count) {
        // Uses the popover's host as the activity; owner is set only through this constructor.
        this(owner.getHostContext(), optionIds, optionValues, count);
        this.owner = owner;
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final Object getItem(int position) {
        // Rows expose no item object; callers work with positions and the arrays they passed in.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.select_dialog_color_holo, parent, false);

        boolean showValueText = false;

        int id = optionIds[position];
        TextView titleText = (TextView) view.findViewById(android.R.id.text1);
        titleText.setText(colorNames[id]);

        ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
        TextView valueText = (TextView) view.findViewById(android.R.id.text2);
        if (iconView != null) {
            // Recycled rows may still have the size control's touch listener from an earlier bind,
            // so it is cleared before any other branch runs.
            iconView.setOnTouchListener(null);
        }

        // Ids below 8 are colors: the value becomes the swatch tint, drawn over btn_color with
        // btn_color_multiply multiplied on top.
        if (id < 8) {
            if (iconView != null) {
                // built-in color
                Resources resources = activity.getResources();
                TintedBitmapDrawable tintedDrawable = new TintedBitmapDrawable(resources,
                        BitmapFactory.decodeResource(resources, R.drawable.btn_color),
                        BitmapFactory.decodeResource(resources, R.drawable.btn_color_multiply));
                tintedDrawable.tint = optionValues[position];
                iconView.setImageDrawable(tintedDrawable);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setVisibility(View.VISIBLE);
            }
        } else if (id > 8) {
            if (id == 9) {
                // The value is an index into FontManager; an unknown index shows the untitled
                // string in the default typeface.
                int fontIndex = optionValues[position];
                FontManager fontManager = FontManager.getInstance();

                String fontName = null;

                FontEntry fontEntry = fontManager.getEntryAt(fontIndex);
                if (fontEntry != null) {
                    fontName = fontEntry.name;
                    valueText.setTypeface(fontEntry.typeface);
                } else {
                    valueText.setTypeface(Typeface.DEFAULT);
                }

                if (fontName != null) {
                    valueText.setText(fontName);
                } else {
                    valueText.setText(R.string.untitled);
                }
                showValueText = true;
            } else if (id == 10 || id == 13) {
                // The value holds float bits, so floatToIntBits(12.6f) shows as "13".
                valueText.setText(String.valueOf(Math.round(Float.intBitsToFloat(optionValues[position]))));
                showValueText = true;
            } else if (id == 11) {
                int builtinIndex = optionValues[position];
                Resources resources = activity.getResources();

                // The segment drawing uses the value text's color so that it matches the row, and
                // it starts on the stored segment index.
                SegmentedIconDrawable segmentedDrawable = new SegmentedIconDrawable(resources,
                        valueText.getCurrentTextColor());
                segmentedDrawable.setSelected(builtinIndex);
                iconView.setImageDrawable(segmentedDrawable);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setVisibility(View.VISIBLE);

                iconView.setOnTouchListener(new View.OnTouchListener() {
                    // Keeps the segment selected at ACTION_DOWN, so a cancel or a drag outside the
                    // control can restore it.
                    int downIndex;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();

                        if (action == MotionEvent.ACTION_CANCEL) {
                            if (segmentedDrawable.setSelected(downIndex)) {
                                v.invalidate();
                            }
                        } else {
                            if (action == MotionEvent.ACTION_DOWN) {
                                downIndex = segmentedDrawable.selected;
                            }

                            boolean released = false;
                            final int selected;

                            float x = event.getX();
                            int width = segmentedDrawable.getIntrinsicWidth();
                            // The width is split into three equal parts, with half a part of slack
                            // on each side. With width 90, spacing is 30 and tolerance is 15: x in
                            // (-15, 105) counts, x < 30 selects 1, x < 60 selects 0, and anything
                            // else selects 2.
                            int spacing = width / 3;
                            int tolerance = spacing / 2;

                            if (x > -tolerance && x < width + tolerance) {
                                released = true;
                                if (x < spacing) {
                                    selected = 1;
                                } else if (x < spacing + spacing) {
                                    selected = 0;
                                } else {
                                    selected = 2;
                                }
                            } else {
                                // Outside the tolerance band, the preview goes back to the segment
                                // chosen at touch-down and a release is not counted.
                                selected = downIndex;
                            }

                            if (segmentedDrawable.setSelected(selected)) {
                                v.invalidate();
                            }

                            // Only a release inside the band commits the choice to the owner, then
                            // closes the dialog so the new size takes effect at once.
                            if (action == MotionEvent.ACTION_UP && released) {
                                owner.onFontSizeChanged(selected);

                                // Immediately exit
                                if (activity.dialog != null) {
                                    activity.dialog.dismiss();
                                }
                            }
                        }

                        // Returning true consumes every event, so the control receives the whole
                        // gesture, including the move and up events.
                        return true;
                    }
                });
            } else if (id == 12) {
                // The value is shown as a fraction, so 0.5f becomes "50%" and 0.125f becomes
                // "12.5%", with at most two fraction digits.
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMinimumFractionDigits(0);
                nf.setMaximumFractionDigits(2);

                valueText.setText(nf.format(Float.intBitsToFloat(optionValues[position])));
                showValueText = true;
            } else if (id >= 14 || id <= 17) {
                valueText.setText(String.valueOf(Math.round(Float.intBitsToFloat(optionValues[position]))));
                showValueText = true;
            }
        }

        if (valueText != null) {
            // Rows show either the value text or the icon, never both: value rows hide the icon,
            // and all other rows show it.
            valueText.setVisibility(showValueText ? View.VISIBLE : View.GONE);
            valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            valueText.setPadding(0, 0, 0, 0);
        }

        if (iconView != null) {
            iconView.setVisibility(showValueText ? View.GONE : View.VISIBLE);
        }

        return view;
    }

}
