/*
 * Base for popup list panels. On attach it inflates a full-size ListView with the platform list id
 * into the panel's AbsoluteLayout, and subclasses then install an adapter through setListAdapter.
 * Item clicks, taken only while the panel is the top screen, are passed to an optional picker held
 * weakly, with the text taken from Cursor column 1 or from a CharSequence item.
 */
package com.ixrerel.PicSayUI.dialogs;

import IxraRio.CGSize;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;

import java.lang.ref.WeakReference;

public class PopupListController extends ViewController implements ListView.OnItemClickListener {

    public PopupListController(final ProgressActivity activity) {
        super(activity);
    }

    /**
     * Does nothing before onContainerAttached has added the list, so subclasses call it after
     * super.onContainerAttached; a null adapter also removes the click listener.
     */
    protected void setListAdapter(ListAdapter adapter) {
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter == null ? null : this);
        }
    }

    public interface OnItemPickedListener {
        public void onItemPicked(PopupListController source, String text);
    }

    /**
     * A weak reference, so the caller must keep its own strong reference or picks stop arriving.
     */
    private WeakReference<OnItemPickedListener> pickerRef;

    public void setPicker(OnItemPickedListener picker) {
        // Passing the picker already set keeps the existing reference; passing null clears it.
        if (getPicker() != picker) {
            pickerRef = picker != null ? new WeakReference<OnItemPickedListener>(picker) : null;
        }
    }

    @Override
    public void onContainerAttached() {
        AbsoluteLayout view = (AbsoluteLayout)getDocuments();
        CGSize cgSize = view.getLayoutSize();
        float w = cgSize.width, h = cgSize.height;
        LayoutInflater layoutInflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView listView = (ListView)layoutInflater.inflate(R.layout.default_list, view, false);
        // The id is what getListView and setListAdapter use to find this list again.
        listView.setId(android.R.id.list);
        AbsoluteLayout.setFrameDp(listView, 0, 0, w, h)
                .setGravity(18);
        view.addView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScreenStack scrollView = (ScreenStack)getParent();
        // Clicks are ignored unless this panel is the top screen of the parent ScreenStack.
        if (scrollView.getTopScreen() == this) {
            // -- ask for picker --
            OnItemPickedListener picker = getPicker();
            if (picker != null) {
                Object item = parent.getAdapter().getItem(position);
                // A Cursor item gives column 1, a String or other CharSequence gives its text, and
                // anything else gives null.
                picker.onItemPicked(this,
                        item instanceof Cursor ? ((Cursor)item).getString(1) :
                        item instanceof CharSequence ? item.toString() : null);
            }
        }
    }

    ListView getListView() {
        // Returns null until onContainerAttached has added the list.
        return (ListView)getDocuments().findViewById(android.R.id.list);
    }

    public OnItemPickedListener getPicker() {
        return pickerRef != null ? pickerRef.get() : null;
    }
}
