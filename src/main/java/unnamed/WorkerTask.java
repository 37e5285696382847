/*
 * Subclasses read params in call(); with the raw Callable, call returns Object.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Work of a BackgroundTask: execute stores the task's arguments in params before it runs.
 */
abstract class WorkerTask implements Callable {
	Object[] params;
}
