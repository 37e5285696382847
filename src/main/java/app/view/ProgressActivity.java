/*
 * Activity base that shows a delayed, centered progress view inside its RootLayout overlay, tracks
 * one dialog at a time, and routes back and menu presses to the overlay's root controller.
 * scheduleProgress posts showRunnable on the session's main handler for an absolute uptime.
 * scheduledTime holds that deadline, or Long.MAX_VALUE when nothing is pending, and hideProgress
 * cancels the post and detaches the view. session must be set before any progress call, since
 * scheduling goes through its mainHandler.
 */
package app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.RenderThread;

public class ProgressActivity extends Activity implements DialogInterface.OnDismissListener {
	
	public final Rect bounds = new Rect();
	public Dialog dialog;
	public RootLayout overlay;
	public RenderThread panel;
	
	/* package */ View progressView;
	
	/**
	 * Read by AppSession to forward lifecycle events; while null, no events are forwarded.
	 */
	public AppSession.Listener listenerCallback;
	/* package */ DialogInterface.OnDismissListener dismissListener;
	/* package */ int messageResId = 0, pendingLevel;
	
	protected AppSession session;
	
	/* package */ long scheduledTime = Long.MAX_VALUE;
	
	public void clearProgress() {
		hideProgress(0);
	}
	
	/**
	 * A positive levelId hides only the progress whose pendingLevel matches. Zero or a negative id
	 * hides unconditionally, cancelling any pending show as well as removing a visible view.
	 */
	public void hideProgress(int levelId) {
		if (levelId > 0 && pendingLevel != levelId) {
			return;
		}
		
		if (scheduledTime != Long.MAX_VALUE) {
			session.mainHandler.removeCallbacks(showRunnable);
			scheduledTime = Long.MAX_VALUE;
		}
		
		if (progressView != null) {
			AbsoluteLayout.removeFromParent(progressView);
			progressView = null;
		}
	}
	
	/**
	 * levelId is passed as the message resource and pendingLevel becomes -1, so a later
	 * hideProgress with a positive id returns early; clearProgress still removes it.
	 */
	public void showProgressAfter(int levelId, float seconds) {
		scheduleProgress(levelId, -1, seconds);
	}
	
	@Override
	public void onBackPressed() {
		RootLayout root = overlay;
		// Finishes unless there is an overlay whose root controller returns true from
		// matches(null); in that case the press is ignored here.
		if (root == null || root.getRootController() == null || !root.getRootController().matches(null)) {
			finish();
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		
		// The one-shot listener is cleared before it runs, so a listener set during its own
		// callback survives.
		DialogInterface.OnDismissListener listener = this.dismissListener;
		if (listener != null) {
			this.dismissListener = null;
			listener.onDismiss(dialog);
		}
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			RootLayout root = overlay;
			if (root != null && root.getRootController() != null) {
				root.getRootController().handleMenu();
			}
			// Returning false keeps the options panel from opening, because the root controller
			// handles the menu itself.
			return false;
		}
		
		return super.onMenuOpened(featureId, menu);
	}
	
	public void scheduleProgress(int messageResId, int pendingLevel, float delay) {
		// Does nothing while a progress view is visible.
		if (progressView != null) {
			return;
		}
		
		// Message and level are overwritten even when the earlier deadline is kept below, so the
		// pending show uses the latest values.
		this.messageResId = messageResId;
		this.pendingLevel = pendingLevel;
		
		long time = SystemClock.uptimeMillis() + Math.round(1000f*delay);
		
		// Only an earlier deadline replaces the pending post. Example: with a show due at now+2000
		// ms, a call with delay 0.5 reposts at now+500, while a call with delay 3 leaves the post
		// at now+2000.
		if (time < scheduledTime) {
			if (scheduledTime != Long.MAX_VALUE) {
				session.mainHandler.removeCallbacks(showRunnable);
			}
			
			scheduledTime = time;
			session.mainHandler.postAtTime(showRunnable, time);
		}
	}
	
	public void showDialog(Dialog dialog) {
		showDialogWithListener(dialog, null);
	}
	
	public void showDialogWithListener(Dialog dialog, DialogInterface.OnDismissListener listener) {
		this.dialog = dialog;
		dismissListener = listener;
		
		// The activity acts as the dialog's dismiss listener, so it can clear dialog and pass the
		// event on to the one-shot listener.
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	public void setCallback(AppSession.Listener callback) {
		if (callback != listenerCallback) {
			listenerCallback = callback;
		}
	}
	
	public void setOverlay(RootLayout root) {
		RootLayout current = overlay;
		
		if (current != root) {
			overlay = root;
			
			// Only the first overlay becomes the content view; later replacements only swap the
			// field.
			if (current == null) {
				setContentView(root);
			}
		}
	}
	
	public boolean isDialogShowing() {
		Dialog dialog = this.dialog;
		if (dialog != null) {
			if (dialog.isShowing()) {
				return true;
			}
			
			// A dialog that is no longer showing is forgotten here.
			this.dialog = null;
		}
		
		return false;
	}
	
	/* package */ final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			showProgress();
		}
	};
	
	private void showProgress() {
		// The deadline is cleared first, so a new schedule can be posted even when no overlay
		// exists and nothing is shown.
		scheduledTime = Long.MAX_VALUE;
		
		if (progressView == null) {
			RootLayout root = overlay;
			if (root != null) {
				// Inflated against root for its layout params but not attached, then measured with
				// the overlay's size as an upper bound.
				ViewGroup progress = (ViewGroup)((LayoutInflater)root.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.progress_view, root, false);
				
				TextView message = (TextView)progress.findViewById(android.R.id.text1);
				message.setText(messageResId);
				
				progress.measure(
					View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.AT_MOST), 
					View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.AT_MOST));
				
				// Example: a 1080 by 1920 overlay and a 400 by 200 view put the frame's origin at
				// (340, 860).
				int width = progress.getMeasuredWidth();
				int height = progress.getMeasuredHeight();
				
				// Center the progress view inside the overlay
				AbsoluteLayout
					.setFrame(progress, (root.width - width)/2, (root.height - height)/2, width, height)
					.setGravity(45);
				
				// Recorded so hideProgress can detach it and scheduleProgress can skip while it is
				// shown.
				progressView = progress;
				root.addView(progress);
			}
		}
	}

}
