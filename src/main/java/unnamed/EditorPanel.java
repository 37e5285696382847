/*
 * Base for editor tool panels whose context is the Editor activity, which is cast as such to find
 * views and to hand back results. initViews wires the cancel, ok and text buttons when the layout
 * has them. notifyEditor pauses the panel and passes its flags, result code and object to the
 * Editor. The back key dismisses the panel from the main editor view, or flips back to that view
 * from any other.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

public class EditorPanel {
    public View panelView;
    public View overlayView;
    public View editorView;
    public View activeView;
    Context context;
    public int flags;

    public EditorPanel(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Inflates into the activity's R.id.main view group and attaches the result to it.
     */
    public void inflateLayout(int resource) {
    	Activity owner = (Activity) context;
    	
    	LayoutInflater inflater = owner.getLayoutInflater();
        ViewGroup viewRoot = (ViewGroup) owner.findViewById(R.id.main);
        inflater.inflate(resource, viewRoot);
    }

    void onBoundsChanged(int x, int y, int w, int h) { }

    public void notifyEditor(int resultCode, Object resultObject) {
        onPause();
        ((Editor) context).applyToolResult(flags, resultCode, resultObject);
    }

    public void initViews(Bundle savedInstanceState) {
        editorView = findView(R.id.maineditor);
        activeView = editorView;
        overlayView = null;

        View cancel = findView(R.id.cancel);
        if (cancel != null) { cancel.setOnClickListener(new CancelClickListener(this)); }

        View ok = findView(R.id.ok);
        if (ok != null) { ok.setOnClickListener(new ApplyClickListener(this)); }

        View text = findView(R.id.text_btn);
        if (text != null) { text.setOnClickListener(new InsertTextClickListener(this)); }
    }

    /**
     * Adds to offset, so callers preset it: the left and top minus scroll of each ancestor of
     * view, up to and including the container. The view's own position is not added, and without
     * the container among its ancestors the walk goes to the root.
     */
    public void computeOffset(int[] offset, View view) {
        View container = findView(R.id.container);
        View current = null;

        ViewParent parent = view.getParent();
        while (parent != null && parent instanceof View) {
            current = (View) parent;

            offset[0] += current.getLeft() - current.getScrollX();
            offset[1] += current.getTop() - current.getScrollY();

            if (current == container) { break; }
            parent = current.getParent();
        }
    }

    public boolean isModal() {
        return (flags & 1) != 0;
    }

    public View findView(int id) {
        return ((Activity) context).findViewById(id);
    }

    public void restoreState(Bundle bundle) { }
    public void dismiss() { notifyEditor(0, null); }
    public void onEnter() { }
    public void saveState(Bundle bundle) { }

    public boolean onCreateMenu(Menu menu, int flags) {
        return true;
    }

    public boolean onPrepareMenu(Menu menu, int flags) {
        return true;
    }

    /**
     * Action 1 enters and 2 dismisses; any other is ignored, and true is returned regardless.
     */
    public boolean onAction(int action) {
        switch (action) {
            case 1: onEnter(); break;
            case 2: dismiss(); break;
        }
        return true;
    }

    /**
     * Only the first press counts, not key repeats; false is always returned.
     */
    public boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                if (editorView == activeView)
                    dismiss();
                else
                    ((Editor) context).flipToView(editorView, true);
            }
        }
        return false;
    }

    public void onPause() { }
    public void onResume() { }
}
