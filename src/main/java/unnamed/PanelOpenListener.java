/*
 * On click, opens a colour picker preset to the owning filter's marker colour. The picker reports
 * to the filter's listener and is shown through the filter's EditorCanvas view.
 */
package unnamed;

import android.view.View;

class PanelOpenListener implements View.OnClickListener {
    final ColorMarkFilter owner;

    PanelOpenListener(ColorMarkFilter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ColorPickerView panel = new ColorPickerView(
                owner.view.getContext());
        panel.setListener(owner.listener);
        panel.init(1,
                    owner.getMarkerColor(), 0, 0);
        panel.setColor(owner.getMarkerColor());
        ((EditorCanvas)owner.view).showPanel(panel, true);
    }
}
