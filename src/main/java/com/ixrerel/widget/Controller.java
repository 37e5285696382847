/*
 * A view controller that drives a HistoryDocument and reports its progress to a listener it holds
 * only weakly. setContent registers the controller as the document's listener, and that must
 * happen before any method that reads the content. advance either resumes a busy document or, on
 * the first idle call, sets flag bit 4 and fires onStarted and then onAttached. Bit 2 marks the
 * controller finished: onComplete sets it, done clears it and saves the document, and matches
 * chooses between the two by bit 1. dispatchAction turns numeric action codes into undo and redo
 * calls on the document.
 */
package com.ixrerel.widget;

import android.view.View;

import app.core.StateStore;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.Shared.HistoryDocument;

import java.lang.ref.WeakReference;

@SuppressWarnings("UnusedDeclaration")
public class Controller extends ViewController implements HistoryDocument.DocumentListener {
	protected HistoryDocument content;
	private WeakReference<ControllerListener> listener;
	ViewController child;
	/**
	 * Bit field: bit 1 makes matches call onComplete instead of done, bit 2 marks the controller
	 * finished, and bit 4 records that the start was already announced.
	 */
	protected int flags;

	public Controller(ProgressActivity hostContext) {
		super(hostContext);
	}

	public HistoryDocument getContent() {
		return content;
	}

	public ViewController getChild() {
		return child;
	}

	@Override
	public void onDetached(HistoryDocument sender) {

	}

	@Override
	public boolean shouldApply(HistoryDocument sender) {
		return true;
	}

	@Override
	public void onHistoryLoaded(HistoryDocument sender) {

	}

	/**
	 * Returns true if it resumed a busy document or announced the start of an idle one. It returns
	 * false only when the document is idle and bit 4 is already set.
	 */
	public boolean advance() {
		final boolean b;
		final HistoryDocument content = getContent();
		if (content.isIdle()) {
			// Bit 4 keeps the start from being announced twice. onAttached sets it too, so a
			// direct onAttached call also blocks a later start announcement.
			if ((flags & 4) == 0) {
				b = true;
				flags |= 4;
				onStarted(content);
				onAttached(content);
			} else {
				b = false;
			}
		} else {
			content.runResume();
			b = true;
		}
		return b;
	}

	public boolean canAccept(HistoryDocument content) {
		return false;
	}

	/**
	 * Clears the finished bit, saves the document and then notifies onFinished, so the listener
	 * sees the saved state.
	 */
	public void done(final Object list) {
		flags &= ~2;
		getContent().save();
		ControllerListener listener = getListener();
		if (listener != null) {
			listener.onFinished(this, getContent());
		}
	}

	@Override
	public void onAttached(HistoryDocument content) {
		flags |= 4;
		ControllerListener listener = getListener();
		if (listener != null) {
			listener.onAttached(this, content);
		}
	}

	@Override
	public void onStart() {
		// Child controllers start before this controller saves its own document.
		if(child instanceof Controller) {
			((Controller)child).onStart();
		}
		getContent().save();
	}

	@Override
	public void onEnd() {
		// The history load is requested before any child controller's onEnd runs.
		getContent().requestHistoryLoad();
		if(child instanceof Controller) {
			((Controller)child).onEnd();
		}
	}

	@Override
	public void restoreState(StateStore state) {
		// Both state calls hand the store to the document before the superclass, so content must
		// already be set.
		content.restoreState(state);
		super.restoreState(state);
	}

	/**
	 * These four handlers map to the document as follows: onRevert redoes one step, onRedoAll
	 * redoes everything, onSave undoes everything and onCancel undoes one step, each only if the
	 * document is idle.
	 */
	public void onRevert(Object list) {
		getContent().redoIfIdle();
	}

	public void onRedoAll(Object list) {
		getContent().redoAllIfIdle();
	}

	public void onSave(Object list) {
		getContent().undoAllIfIdle();
	}

	public void onCancel(Object list) {
		getContent().undoIfIdle();
	}

	@Override
	public void saveState(StateStore state) {
		content.saveState(state);
		super.saveState(state);
	}

	public void onSelect(int position) {

	}

	/**
	 * Keeps a weak reference only. Setting the listener that is already set keeps the current
	 * reference, and null clears it.
	 */
	public void setListener(ControllerListener listener) {
		if (getListener() != listener) {
			this.listener = listener != null ? new WeakReference<ControllerListener>(listener) : null;
		}
	}

	public ControllerListener getListener() {
		return listener != null ? listener.get() : null;
	}

	public boolean isFinished2() {
		return (flags & 2) != 0;
	}

	@Override
	public void onStarted(HistoryDocument sender) {
		ControllerListener listener = getListener();
		if (listener != null) {
			listener.onStarted(this, sender);
		}
	}

	/**
	 * Sends the same onFinished event as done, but sets the finished bit and does not save.
	 */
	public void onComplete(Object sender) {
		flags |= 2;

		if (content.isPendingRedo()) {

		}

		ControllerListener listener = getListener();
		if (listener != null) {
			listener.onFinished(this, getContent());
		}
	}

	/**
	 * Does nothing and returns false when no listener is set. Otherwise it finishes through
	 * onComplete or done according to bit 1.
	 */
	@Override
	public boolean matches(Object sender) {
		boolean b;
		if (getListener() != null) {
			if ((flags & 1) != 0) {
				onComplete(null);
			} else {
				done(null);
			}
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	public int getDefaultId() {
		return 0;
	}

	/**
	 * Returns the code unchanged, except that 6 comes back as 3 without touching the document.
	 * Code 1 resets and stops the document, codes 2 to 5 go through the handlers with the view as
	 * their argument, and other codes do nothing.
	 */
	public int dispatchAction(int index, View v) {
		switch (index) {
		case 1:
			getContent().resetAndStop();
			break;
		case 2:
			onRevert(v);
			break;
		case 3:
			onSave(v);
			break;
		case 4:
			onCancel(v);
			break;
		case 5:
			onRedoAll(v);
			break;
		case 6:
			index = 3;
			break;
		}
		return index;
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public static interface ControllerListener {
		public void onStarted(Controller controller, HistoryDocument content);

		public void onAttached(Controller controller, HistoryDocument content);

		public void onFinished(Controller controller, HistoryDocument content);
	}

	public Controller setContent(HistoryDocument content) {
		this.content = content;
		content.setListener(this);
		return this;
	}

	@Override
	public void setAppearing(boolean appearing) {
		super.setAppearing(appearing);
	}

	@Override
	public void setPresenting(boolean presenting) {
		super.setPresenting(presenting);
	}

	@Override
	public void setDisappearing(boolean disappearing) {
		super.setDisappearing(disappearing);
	}

	@Override
	public void setIdle(boolean idle) {
		super.setIdle(idle);
	}

	/**
	 * Detaches the old child only if this controller is its listener, so a listener set elsewhere
	 * stays in place. The new child gets this controller as its listener only when this controller
	 * implements ControllerListener.
	 */
	public void setChild(ViewController child) {
		if (this.child != child) {
			if (this.child instanceof Controller && this == ((Controller) this.child).getListener()) {
				((Controller) this.child).setListener(null);
			}
			if (child instanceof Controller && this instanceof ControllerListener) {
				((Controller) child).setListener((ControllerListener) this);
			}
			this.child = child;
		}
	}
}
