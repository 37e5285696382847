/*
 * Base for one-shot work run on a shared thread pool, with a status that moves from PENDING to
 * RUNNING to FINISHED. execute runs onPreExecute on the calling thread, hands the arguments to the
 * worker, and submits the future that wraps it. finish runs onPostExecute and only then marks the
 * task FINISHED.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask {
	
	private static final BlockingQueue workQueue;
	private static final ThreadFactory threadFactory;
	private static final ThreadPoolExecutor executor;
	static final CommandHandler serialExecutor;
	private final WorkerTask worker;
	private final FutureTask future;
	private volatile TaskState status;
	
	static {
		workQueue = new LinkedBlockingQueue(10);
		threadFactory = new UserTaskThreadFactory();
		// Two core threads. Up to ten are started only once the ten-slot queue is full; a
		// submission beyond that is rejected by the default policy with
		// RejectedExecutionException.
		executor = new ThreadPoolExecutor(2, 10, 10, TimeUnit.SECONDS, workQueue, threadFactory);
		serialExecutor = new CommandHandler();
	}
	
	public BackgroundTask() {
		status = TaskState.PENDING;
		worker = new PriorityCallable(this);
		future = new GalleryTask(this, worker);
	}
	
	void finish(Object result) {
		onPostExecute(result);
		status = TaskState.FINISHED;
	}
	
	public final TaskState getStatus() {
		return status;
	}
	
	public abstract Object doInBackground(Object... args);
	
	public void onPostExecute(Object result) {}
	
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}
	
	public void onPreExecute() {}
	
	public void onProgressUpdate(Object... values) {}
	
	public final BackgroundTask execute(Object... args) {
		// Each instance can be executed once; a RUNNING or FINISHED status throws
		// IllegalStateException.
		if (status != TaskState.PENDING) {
			switch (status) {
			default:
				break;
				
			case RUNNING:
				throw new IllegalStateException();
				
			case FINISHED:
				throw new IllegalStateException();
			}
		}
		status = TaskState.RUNNING;
		onPreExecute();
		// Arguments are stored before submission so the worker has them when it runs.
		worker.params = args;
		executor.execute(future);
		return this;
	}
	
	public void onCancelled() {}
	
	public final boolean isCancelled() {
		return future.isCancelled();
	}
	
	public final Object get() throws InterruptedException, ExecutionException {
		return future.get();
	}
}
