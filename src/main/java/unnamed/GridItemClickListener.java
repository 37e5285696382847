/*
 * Forwards the tapped grid position to the owning CategoryDialog's selectCategory; the item view
 * and row id are ignored.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class GridItemClickListener implements AdapterView.OnItemClickListener {
    final CategoryDialog dialog;

    GridItemClickListener(CategoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.selectCategory(position);
    }
}
