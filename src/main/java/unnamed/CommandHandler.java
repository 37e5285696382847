/*
 * Runs a task's callback on this handler's thread: code 1 finishes with the first argument, 2
 * reports progress, 3 signals cancellation, and any other code is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class CommandHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		TaskResult result = (TaskResult) msg.obj;
		
		switch(msg.what) {
		case 1:
			result.task.finish(result.args[0]);
			break;
		case 2:
			result.task.onProgressUpdate(result.args);
			break;
		case 3:
			result.task.onCancelled();
			break;
		}
	}
}
