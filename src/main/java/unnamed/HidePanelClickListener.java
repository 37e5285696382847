/*
 * On a click, asks the Editor that hosts the dialog to run showObjectFilters(false, true), only
 * while the dialog's grid is visible; the dialog's context must be an Editor.
 */
package unnamed;

import android.view.View;

import com.ixrerel.picsayfree.Editor;

class HidePanelClickListener implements View.OnClickListener {
    final CategoryDialog dialog;

    HidePanelClickListener(CategoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.gridView.getVisibility() == View.VISIBLE) {
            ((Editor)dialog.context).showObjectFilters(false, true);
        }
    }
}
