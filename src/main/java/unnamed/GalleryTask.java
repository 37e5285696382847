/*
 * FutureTask that reports its outcome to BackgroundTask.serialExecutor: message 1 with a
 * TaskResult holding the value, or message 3 with null arguments on cancellation.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class GalleryTask extends FutureTask {
    final BackgroundTask owner;

    GalleryTask(BackgroundTask owner, Callable workload) {
        super(workload);
        this.owner = owner;
    }

    @Override
    protected void done() {
        Object result = null;
        // An interrupted get leaves the result null, yet message 1 is still sent. A failure inside
        // the workload is rethrown unchecked with its cause.
        try {
            result = get();
        } catch (InterruptedException e) {
            // IGNORE
        } catch (ExecutionException ee) {
            throw new RuntimeException("", ee.getCause());
        } catch (CancellationException ce) {
            BackgroundTask.serialExecutor.obtainMessage(3, new TaskResult(owner, (Object[]) null)).sendToTarget();
            return;
        } catch (Throwable e) {
            throw new RuntimeException("", e);
        }
        BackgroundTask.serialExecutor.obtainMessage(1, new TaskResult(owner, result)).sendToTarget();
    }
}
