/*
 * Background task that commits the session image and then clears the session's save-worker
 * reference.
 */
package unnamed;

import android.os.SystemClock;

final class ResetSessionTask extends BackgroundTask {
	@Override
	public Object doInBackground(Object[] params) {
		return runTask((Void[])params);
	}

	public Void runTask(Void... params) {
		SystemClock.elapsedRealtime();
		ImageSession.commitImage();
		ImageSession.saveWorker = null;
		return null;
	}
}
