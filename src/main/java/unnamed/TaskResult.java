/*
 * Pairs a BackgroundTask with the arguments sent along with it.
 */
package unnamed;

class TaskResult {
    final BackgroundTask task;
    final Object[] args;

    TaskResult(BackgroundTask task, Object ... args) {
        this.task = task;
        this.args = args;
    }
}
