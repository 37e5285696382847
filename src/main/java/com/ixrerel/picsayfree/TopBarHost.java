/*
 * Everything a filter tool needs from its top bar, so the tool never depends on the bar's view
 * class: it adds buttons, sets the title, dropdown and right-hand text, and pushes the enabled
 * state of undo, redo and reset.
 */
package com.ixrerel.picsayfree;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;

import com.ixrerel.ui.BarButton;

/**
 * The top bar a filter tool works with: its buttons, title, dropdown and right-hand text.
 */
public interface TopBarHost {
    BarButton addButton(BarButton button, int id, Drawable icon, int gravity);
    void createRightPaint();
    void setDropdown(int arrayResId, int currentIndex, AdapterView.OnItemClickListener listener);
    void setRightText(String title, int color);
    void updateButtons(boolean enabled, boolean animate);
    Paint getRightPaint();
    float getTextBaseline();
    void setRedoEnabled(boolean enabled);
    void setResetButton(boolean flashing);
    void setTitle(String title);
    void setUndoEnabled(boolean enabled);
}
