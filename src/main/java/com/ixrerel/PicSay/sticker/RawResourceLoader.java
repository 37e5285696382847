/*
 * Background tasks that read one raw Android resource, named by its resource id, and pass a
 * buffered stream of it to a subclass parser. getOrCreate shares loaders between callers: a live
 * task of the same class with the same id gets the new listener added, and otherwise a new
 * instance is created, registered with the task manager and scheduled. doInBackground later opens
 * the resource whose id was stored as the task's first target.
 */
package com.ixrerel.PicSay.sticker;

import android.content.Context;

import app.view.AppSession;

import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public abstract class RawResourceLoader extends ObjectTask {
	public static ObjectTask getOrCreate(int id,
			Class<? extends ObjectTask> loaderType, Object listener,
			Method callback) {
		ObjectTask result = null;

		TaskManager manager = TaskManager.getInstance();
		// lookup existing loader
		for (ObjectTask task : manager) {
			// Cancelled or finished tasks are never reused, so a request after a load has
			// completed starts a fresh read.
			if (task.isCancelled() || task.isFinished()) {
				continue;
			} else if (task.getClass() != loaderType) {
				continue;
			} else if (!((Integer) id).equals(task.getFirstTarget())) {
				continue;
			}

			result = task;
			break;
		}

		if (result != null) {
			// register new callback
			if (result.isFinished()) {
				// do not add target
				result = null;
			} else {
				result.addTarget(listener, callback);
			}
		} else {
			// create new loader
			try {
				result = loaderType.newInstance();
				// The resource id becomes the first target, and both the lookup above and
				// doInBackground read it back from there.
				result.attachTarget(id, false);
				result.addTarget(listener, callback);

				manager.addTask(result);
				result.scheduleRun();
			} catch (Exception e) {
			}
		}

		return result;
	}

	protected abstract boolean parse(InputStream stream, Context context)
			throws IOException;

	@Override
	public void doInBackground() {
		int id = (Integer) getFirstTarget();
		Context context = AppSession.getContext();
		if (context != null) {
			InputStream fis = null;
			try {
				fis = context.getResources().openRawResource(id);
				BufferedInputStream stream = new BufferedInputStream(fis, 2048);
				parse(stream, context);
			} catch (Throwable e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
