/*
 * Three task lifecycle states; valuesCopy returns a fresh array on each call.
 */
package unnamed;

public enum TaskState {
	PENDING, RUNNING, FINISHED;

	public static TaskState[] valuesCopy() {
		return (TaskState[]) values().clone();
	}
}
