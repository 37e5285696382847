/*
 * Runs the owner's background work at Android background thread priority and returns its result.
 */
package unnamed;

class PriorityCallable
	extends WorkerTask
{
	final BackgroundTask owner;

	PriorityCallable(BackgroundTask owner)
	{
		this.owner = owner;
	}

	@Override
	public Object call()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		return owner.doInBackground(params);
	}
}
