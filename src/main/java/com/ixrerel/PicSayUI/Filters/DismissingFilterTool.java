package com.ixrerel.PicSayUI.Filters;

import app.view.ProgressActivity;
import app.view.ViewController;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.Shared.HistoryDocument;

public class DismissingFilterTool extends BrushFilterTool
        implements Controller.Listener {

    public DismissingFilterTool (ProgressActivity context) {
        super(context);
    }

    @Override public void onOpen(Controller controller, HistoryDocument editor) {}
    @Override public void onClose(Controller controller, HistoryDocument editor) {}

    /**
     * Clears the session, copies settings into the current document unless discarded or already
     * current, then commits and removes this screen.
     */
    @Override public void onApply(Controller controller, HistoryDocument editor) {
        activeSession = null;
        if (!controller.wasDiscarded()) {
            HistoryDocument current = getDocument();
            // The body is empty and the result is ignored; only the side effect of applyTo
            // matters.
            if (editor != current && controller.applyTo(current)) {}
        }
        presentController((ViewController) null);
        editor.removeController(controller);
        close(true, 0); // commit changes
        ((ScreenStack)getParent()).removeScreen(this, true);
    }
}
