/*
 * Popover that lists filter options, leaving out the currently selected one. setOptions stores the
 * options and sets an initial size from the item count and a dimension resource.
 * onContainerAttached then builds the list and widens the popover to fit the widest measured row.
 * OptionsAdapter does the same skipping of the selected index when mapping list positions to
 * options.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;
import com.ixrerel.widget.AdapterLayout;
import com.ixrerel.widget.DividerListView;
import com.ixrerel.widget.Popover;
import com.ixrerel.picsayfree.R;
import IxraRio.CGSize;

public class FilterOptionsPopover extends ViewController {

    FilterToolBase.LabelValue[] options;
    int selectedIndex;
    DividerListView listView;

    public FilterOptionsPopover (ProgressActivity context) {
        super (context);
    }

    public FilterOptionsPopover setOptions (
            FilterToolBase.LabelValue[] options,
            int selectedIndex,
            float xOffset)
    {
        this.options = options;
        this.selectedIndex = selectedIndex;

        int unscaledItemHeight =
                getHostContext().getResources().getDimensionPixelSize(
                        R.dimen.filter_options_item_height);

        int optionCount = options.length;
        // A selectedIndex outside 0..length-1 means nothing is hidden, so all options are counted.
        int itemCount = selectedIndex >= 0 && selectedIndex < optionCount?
                optionCount - 1 : optionCount;
        // Each row adds one pixel for a divider, with none after the last. For example, 4 options
        // with index 1 selected and a 44-pixel row give 3 × 45 − 1 = 134 pixels.
        int unscaledAdapterHeight = itemCount * (unscaledItemHeight + 1) - 1;

        // The first argument is used as the width; the height is divided by Scale.scale to get
        // unscaled units, matching the width that onContainerAttached later passes to the same
        // call.
        setOffset(xOffset, (float)unscaledAdapterHeight / Scale.scale);
        return this;
    }

    @Override public void onContainerAttached () {
        AbsoluteLayout hostView = (AbsoluteLayout) getDocuments();
        CGSize hostSize = hostView.getLayoutSize();
        final float hostWidth = hostSize.width;
        final float hostHeight = hostSize.height;

        DividerListView listView = new DividerListView(hostView.getContext());
        this.listView = listView;
        AbsoluteLayout.setFrame(listView,
                0, 0, hostWidth, hostHeight)
                .setGravity(18);
        OptionsAdapter adapter = new OptionsAdapter(
                listView, options, selectedIndex);
        listView.setAdapter(adapter);
        hostView.addView(listView);

        // calculate widest item
        CGSize popoverSize = getTranslation();
        float actualWidth = popoverSize.width;
        float scale = Scale.scale;
        // One scratch row is inflated and reused to measure every visible option, without adding
        // it to the list.
        View itemLayout = adapter.inflater.inflate(
                R.layout.filter_options_item, listView, false);
        TextView label = (TextView) itemLayout.findViewById(R.id.text1);
        TextView caption = (TextView) itemLayout.findViewById(R.id.text2);

        int ix = 0;
        // ix tracks the option's index so the selected option, which the adapter hides, is skipped
        // here too.
        for (FilterToolBase.LabelValue option : options) {
            if (ix != selectedIndex) {
                float width;

                label.setText(option.label);
                // Only String values are shown as captions; any other value leaves the caption
                // empty.
                caption.setText((String)(
                        option.value instanceof String?
                                option.value : null));
                // Both measure specs have mode 0, which is MeasureSpec.UNSPECIFIED, so the row
                // reports its natural width; that width is converted to unscaled units before it
                // is compared.
                itemLayout.measure(
                        View.MeasureSpec.makeMeasureSpec(0, 0),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                actualWidth = (width = (float) itemLayout.getMeasuredWidth()) / scale > actualWidth? width / scale : actualWidth;
            }
            ix++;
        }

        // The size is reapplied only when a wider row was found, keeping the height from
        // setOptions.
        if (actualWidth != popoverSize.width) {
            setOffset(actualWidth, popoverSize.height);
        }
    }

    @Override public boolean isCancellable () {
        // Returns true only when the parent is a Popover, after starting its animated dismissal;
        // any other parent gets false and nothing is dismissed.
        ViewController popover = getParent();
        if (popover instanceof Popover) {
            ((Popover)popover).dismissPopoverAnimated(true);
            return true;
        }
        else
            return false;
    }

    public AdapterLayout getListView () {
        // listView is assigned only in onContainerAttached, so the result is null until that has
        // run.
        getDocuments();
        return listView;
    }

    /**
     * Adapter over the options array that hides the entry at selectedIndex, so the list shows one
     * fewer row when that index is valid.
     */
    public static class OptionsAdapter extends BaseAdapter {

        final public LayoutInflater inflater;
        protected final FilterToolBase.LabelValue[] options;
        protected final int optionCount;
        protected final int selectedIndex;

        public OptionsAdapter (View contextView,
                FilterToolBase.LabelValue[] options, int selectedIndex)
        {
            inflater = (LayoutInflater) contextView.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.options = options;
            this.optionCount = options.length;
            this.selectedIndex = selectedIndex;
        }

        @Override public int getCount() {
            int count = optionCount;
            return selectedIndex >= 0 && selectedIndex < count? count - 1 : count;
        }

        @Override public Object getItem(int position) {
            int count = optionCount;
            // Positions at or past the hidden index shift up by one. With 4 options and index 1
            // selected, positions 0, 1 and 2 map to options 0, 2 and 3. Out-of-range positions
            // return null.
            if (selectedIndex >= 0 && selectedIndex < count &&
                    position >= selectedIndex)
            {
                position += 1;
            }

            return position >= 0 && position < optionCount?
                    options[position] : null;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position,
                View reusableView, ViewGroup parent)
        {
            final FilterToolBase.LabelValue item =
                    (FilterToolBase.LabelValue) getItem(position);

            // Recycled views are reused as they are, so every field is rewritten below, including
            // the background, on each call.
            if (reusableView == null)
                reusableView = inflater.inflate(
                        R.layout.filter_options_item, parent, false);

            ((TextView)reusableView.findViewById(R.id.text1)).setText(item.label);
            String descStr = item.value instanceof String?
                    (String) item.value : null;

            reusableView.setBackgroundDrawable(
                    inflater.getContext().getResources()
                    .getDrawable(R.drawable.list_selector));
            ((TextView)reusableView.findViewById(R.id.text2)).setText(descStr);

            return reusableView;
        }
    }
}
