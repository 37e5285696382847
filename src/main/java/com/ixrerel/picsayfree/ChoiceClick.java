/*
 * Records the picked index on the bar, redraws it, tells the listener and closes the dialog.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

/**
 * Picks a choice of the top bar's dropdown dialog and hands it to the dropdown's listener.
 */
class ChoiceClick implements DialogInterface.OnClickListener {
    final FilterTopBar bar;

    ChoiceClick(FilterTopBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final DropdownState state = bar.dropdownChoices;
        state.selectedIndex = which;
        // Redraws the bar so it shows the new choice.
        bar.invalidate();
        if (state.listener != null) {
            // The listener gets null for the AdapterView and the choice index as both position and
            // id, so it must not rely on a parent view.
            state.listener.onItemClick(null, bar, which, which);
        }
        dialog.dismiss();
    }
}
