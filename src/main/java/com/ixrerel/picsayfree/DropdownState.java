/*
 * Plain holder the bar and ChoiceClick share; ChoiceClick writes selectedIndex before calling
 * listener.
 */
package com.ixrerel.picsayfree;

import android.widget.AdapterView;

/**
 * The dropdown of a {@link FilterTopBar}: its choices, the selected one and who hears a change.
 */
class DropdownState {
    int selectedIndex;
    int arrayResId;
    AdapterView.OnItemClickListener listener;
    String[] choices;
}
