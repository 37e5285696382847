/*
 * Starts a copy of the paint history's current canvas into a stroke proxy as a background task,
 * once that canvas is ready. The proxy is reset before the copy is made and stamped with the
 * version before the task starts, and the finished task reports to target through callback.
 */
package com.ixrerel.PicSayUI.Filters;

import java.lang.reflect.Method;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;

/**
 * Fills a stroke proxy, at its own scale and bounds, from the paint history's canvas for the
 * current version.
 */
final class StrokeRenderer {
	private StrokeRenderer() {}

	/**
	 * Returns null while the canvas is not ready; the caller then waits on the history's render
	 * task and asks again. The canvas argument is the live stroke context, whose strokes are
	 * already part of the history canvas.
	 */
	static ObjectTask render(HistoryDocument source, VersionStamp version, TimImageProxy proxy,
			BrushFilter canvas, Object target, Method callback) {
		// source must be a PaintHistoryController, or the cast throws.
		LayoutItem current = ((PaintHistoryController) source).getCurrentCanvas();
		if (current == null || !current.isReady())
			return null;
		// Not ready until the copy is done, so a blend that loads it waits for the copy.
		proxy.reset2();
		BitmapDrawTask task = BitmapDrawTask.createScaled(proxy, current);
		// Stamped before the task starts, so the proxy records the version being copied.
		proxy.setStamp(version);
		// With no target the task runs without a callback.
		if (target != null)
			task.addTarget(target, callback);
		// The task is registered with TaskManager before go() starts it.
		TaskManager.getInstance().addTask(task);
		task.go();
		return task;
	}
}
