/*
 * Checks the edit history attached to a sepia filter. A float action applied through the history
 * changes the filter's "amount" value, undo brings back the earlier value and redo applies it
 * again. A history saved into a BundleState can be restored into a fresh filter pair, and both
 * owners must then report the same amount. Each test builds its own FilterPair and SepiaFilter,
 * and the second test first initialises the session because saving writes a file.
 */
package com.ixrerel.Shared;

import static org.junit.Assert.assertEquals;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.FilterPair;
import com.ixrerel.PicSay.Filters.SepiaFilter;

import app.core.BundleState;
import app.view.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDocumentTest
{
    @Test
    public void anActionIsAddedUndoneAndRedone()
    {
        SepiaFilter sepia = new SepiaFilter();
        HistoryDocument history = new FilterPair().attach(sepia);
        FilterBase current = (FilterBase) history.getOwnerObject();
        // A missing "amount" counts as 0, so every expected value below is relative to the
        // starting value; from 0, the action gives 0.5.
        float before = current.get("amount") == null ? 0f : ((Number) current.get("amount")).floatValue();

        history.applyAndRestart(SCKeyFloatAction.createWithValue("amount", before + 0.5f));
        assertEquals(before + 0.5f, ((Number) current.get("amount")).floatValue(), 0f);

        history.undoIfIdle();
        // The owner is fetched again through getOwnerObject instead of reusing current, so the
        // check reads whatever object the history holds after undo.
        assertEquals(before, ((Number) ((FilterBase) history.getOwnerObject()).get("amount")).floatValue(), 0f);

        history.redoIfIdle();
        assertEquals(before + 0.5f, ((Number) ((FilterBase) history.getOwnerObject()).get("amount")).floatValue(), 0f);
    }

    @Test
    public void savedStateRestoresIntoAnotherDocument()
    {
        // Saving writes the history file under the session's storage, as in the running app.
        AppSession.init(RuntimeEnvironment.getApplication(), "PicSay");
        SepiaFilter sepia = new SepiaFilter();
        HistoryDocument history = new FilterPair().attach(sepia);
        history.applyAndRestart(SCKeyFloatAction.createWithValue("amount", 0.25f));
        BundleState state = new BundleState();
        history.saveState(state);

        HistoryDocument restored = new FilterPair().attach(new SepiaFilter());
        // The new document starts from its own fresh filter, so only the BundleState can carry the
        // 0.25 amount across.
        restored.restoreState(state);

        assertEquals(((Number) ((FilterBase) history.getOwnerObject()).get("amount")).floatValue(),
                ((Number) ((FilterBase) restored.getOwnerObject()).get("amount")).floatValue(), 0f);
    }
}
