package app.view;

import app.core.ReflectBase;
import app.core.StateStore;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;

import IxraRio.CGSize;

import java.util.ArrayList;

/** holder for a container view and its child controllers */
public class ViewController extends ReflectBase {
	
	/** add a child controller and link it to this one */
	public void addChild(ViewController child) {
		// The children list is created lazily on the first add.
		if (children == null) children = new ArrayList<ViewController>();
		if (child.getParent() != null) {
		}
		children.add(child);
		// onParentChanged runs before setParent so it still sees the old parent. A first attach
		// sets flag 0x10.
		child.onParentChanged(this);
		child.setParent(this);
	}

	/** whether a transition may go on, true by default */
	public boolean canTransition(boolean isCancelling, ViewController direction, boolean fromLeft) { return true; }
	/** create the container view on first use */
	public final ViewGroup getDocuments() {		
		// onContainerAttached runs only once a container exists. If createContainer leaves it
		// null, creation is tried again on the next call.
		if (container == null) {
			createContainer();
			if (container != null) onContainerAttached();
		}
		return container;
	}	
	/** return the top level activity that owns this view */
	public ProgressActivity getHostContext() { return context; }	
	/** return the index set with setIndex */
	public int getIndex() { return index; }
	public ViewHolder getTransition() { if (transition == null) transition = new ViewHolder(); return transition; }
	public ViewController getParent() { return parent; }
	/** return the offset, or zero if none was set */
	public CGSize getTranslation() { return offset == null ? CGSize.ZERO : offset; }
	public boolean hasContainer() { return container != null; }
	/** forward to the parent controller */
	public void continueTransition() {
		ViewController parentController = getParent();
		if (parentController != null) parentController.continueTransition();
	}	
	private final ProgressActivity context;
	public static ViewController findController(View view) {
		// The search starts at the view's parent and skips layouts that have no controller.
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof AbsoluteLayout) {
				AbsoluteLayout layout = (AbsoluteLayout)parent;
				if (layout.rootController != null) return layout.rootController;
			}
		}
		return null;
	}
	public static ViewController findControllerFor(TaskList<? extends AboutPanel> view) {
		ProgressActivity activity = view.getOwner();
		// Only the root controller itself is matched against the task list.
		return activity == null || activity.overlay == null || activity.overlay.rootController2 == null ? null : activity.overlay.rootController2.findSelfFor(view);
	}
	/** return this controller if it owns the given task list */
	public ViewController findSelfFor(TaskList<? extends AboutPanel> view) {
		return (this instanceof TaskOwner) && (((TaskOwner)this).getTaskList() == view) ? this : null; 
	}
	/** 0 idle, 1 appearing, 2 disappearing, 3 presenting */
	public int getState() { return (state & 3) >> 0; }
	public boolean isCancellable() { return false; }
	/** the menu key, handled like a cancel */
	public void handleMenu() { isCancellable(); }
	/** whether this controller fills the whole screen */
	public boolean isFullScreen() { return false; }
	/** return true if controller is in the disappearing state */
	public boolean isFinished() { return (state & 3) == 2; }
	/** return true once the controller was attached to a parent */
	public boolean isTopLevel() { return (state & 0x10) != 0; }
	public ViewController(ProgressActivity activity) { context = activity; }
	/** create a clean initialized instance for the ViewController container */
	public void createContainer() { 
		AbsoluteLayout child = new AbsoluteLayout(context);
		// 18 is 2 | 0x10.
		child.setFrame(context.bounds).setGravity(18); // grow width and height with the parent
		setContainer(child);
	}
	/** called after container is created, override this to populate the view with custom content */
	public void onContainerAttached() {}
	/** sets the index */
	public void setIndex(int index) { this.index = index; }
	/** sets the offset of the container */
	public void setOffset(float x, float y) {
		if (offset == null) offset = new CGSize();
		offset.set(x, y);
	}
	/** set the container view and link it back to this controller */
	public void setContainer(ViewGroup view) {
		// Unlinking the old layout stops findController from returning this controller for it.
		if (container != view) {
			if (container != null && (container instanceof AbsoluteLayout)) {
				((AbsoluteLayout)container).rootController = null;
			}
			container = view;
			if ((container instanceof AbsoluteLayout)) {
				((AbsoluteLayout)container).rootController = this;
			}
		}
	}
	/** mark the controller as appearing */
	public void setAppearing(boolean completion) {
		state = (state & ~3) | 1;
		// Only the phase and the 0x20 bit change. setDisappearing and setIdle leave 0x20 as it
		// was.
		state = ((completion ? 0x20 : 0) |
				(state & ~0x20));
		
	}
	/** mark the controller as disappearing */
	public void setDisappearing(boolean completion) {
		state = (state & ~3) | 2;
	}
	/** mark the controller as idle */
	public void setIdle(boolean completion) {
		state = (state & ~3) | 0;
	}
	/** detach from the parent controller */
	public void detach() {
		if (parent != null) {
			parent.children.remove(this);
			setParent(null);
			// Clears bits 8 and 0x10, so isTopLevel turns false after a detach.
			onChildRemoved(null);
		}
	}
	/** mark the controller as presenting */
	public void setPresenting(boolean result) {
		state = (state & ~3) | 3;
		state = ((result ? 0x20 : 0) | 
				(state & ~0x20));		
	}
	public void setParent(ViewController temp) {
		if (parent != temp) {
			parent = temp;
		}
	}
	/** flag detaching (8) or attaching (0x10) when the parent changes */
	public void onParentChanged(ViewController parent) {
		if (parent == null) {
			// The parameter shadows the field here. this.parent is still the previous parent.
			if (this.parent != null) state |= 8;
		}
		else if (this.parent == null) state |= 0x10;			
	}
	/** clear the attach and detach flags */
	public void onChildRemoved(ViewController removed) {
		state &= ~0x18;
	}	
	/** called when the container was resized */
	public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
		if (this instanceof TaskOwner) {
			TaskList view = ((TaskOwner)this).getTaskList();
			if (view instanceof ImageRenderer) {
				((ImageRenderer)view).clampZoom();
			}
		}
	}
	public void saveState(StateStore bundle) {}
	public void restoreState(StateStore bundle) {}
	public void onStart() {}
	public void onEnd() {}
	/** explicit hide of soft keyboard  */
	public void hideKeyboard() {
		if (container != null) {
			IBinder token = container.getWindowToken();
			// The token is null while the container is not in a window, and then nothing happens.
			if (token != null) {
				InputMethodManager manager = (InputMethodManager)container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null) manager.hideSoftInputFromWindow(token, 0);
			}
		}
	}
	public boolean matches(Object state) { return false; }
	
	int state;
	protected int index;
	public ViewHolder transition;
	protected CGSize offset;
	private ViewGroup container;
	protected ArrayList<ViewController> children;
	ViewController parent;
}
