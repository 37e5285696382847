package com.ixrerel.PicSayUI.editor;

import app.view.ProgressActivity;
import app.view.ViewController;

import java.lang.ref.WeakReference;

/**
 * A base class that defines an option picker.
 * <p>
 * Implementations of this class are responsible for producing
 * an interface element that allows the user to make a selection
 * that is delivered to a {@link OptionSelectionListener} as
 * integer value.</p>
 */
public abstract class OptionPicker extends ViewController {

    /**
     * The option selection listener interface.
     */
    public interface OptionSelectionListener {

        /**
         * Called when the user made a selection on a {@link OptionPicker}.
         *
         * @param picker the owner of the selection
         * @param which  the returned selection index
         */
        void onItemSelected(OptionPicker picker, int which);
    }

    /**
     * The associated listener to call after a selection.
     */
    private WeakReference<OptionSelectionListener> listener;

    /**
     * Instantiates a new OptionPicker.
     *
     * @param context the host context
     */
    public OptionPicker(ProgressActivity context) {
        super(context);
    }

    /**
     * Sets the selection confirmation listener.
     *
     * @param listener the new current listener for option selections
     */
    public void setListener(OptionSelectionListener listener) {
        // Only a weak reference is held, so a listener with no other strong reference is dropped
        // silently and getListener then returns null. Passing the current listener again keeps the
        // existing reference.
        if (getListener() != listener)
            this.listener = (listener == null) ? null :
                    new WeakReference<>(listener);
    }

    /**
     * Gets the current selection confirmation listener.
     *
     * @return the current listener
     */
    public OptionSelectionListener getListener() {
        // Null both when none was set and when the referent has been collected.
        return (listener != null) ? listener.get() : null;
    }
}
