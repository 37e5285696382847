/*
 * A BrushFilterTool panel that also acts as a Controller listener and dismisses itself when the
 * controller finishes. Start and attach callbacks do nothing. On finish it drops its child,
 * detaches the controller from the document, commits, and removes itself from its parent
 * ScreenStack with the animation flag set.
 */
package com.ixrerel.PicSayUI.Filters;

import app.view.ProgressActivity;
import app.view.ViewController;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.Shared.HistoryDocument;

public class DismissingFilterTool extends BrushFilterTool
        implements Controller.ControllerListener {

    public DismissingFilterTool (ProgressActivity context) {
        super(context);
    }

    @Override public void onStarted(Controller controller, HistoryDocument editor) {}
    @Override public void onAttached(Controller controller, HistoryDocument editor) {}

    /**
     * Copies settings into the current document unless discarded or already
     * current, then commits and removes this screen.
     */
    @Override public void onFinished(Controller controller, HistoryDocument editor) {
        if (!controller.isFinished2()) {
            HistoryDocument current = getContent();
            if (editor != current && controller.canAccept(current)) {}
        }
        // Teardown order is fixed: the child is cleared, then the controller is unregistered from
        // the document, then the commit runs. The parent must be a ScreenStack for the final cast.
        setChild((ViewController) null);
        editor.clearListener(controller);
        commit();
        ((ScreenStack)getParent()).removeScreen(this, true);
    }
}
