/*
 * Runs the Runnable passed first in the background, then clears the editor's load task.
 */
package unnamed;

import com.ixrerel.picsayfree.Editor;

public class RunOnEditorTask extends BackgroundTask {
	@Override
	public Void doInBackground(Object... params) {
		Runnable r = (Runnable) params[0];
		r.run();
		Editor.setLoadTask((BackgroundTask)null);
		return null;
	}
}
