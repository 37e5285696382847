/*
 * Table from TaskState ordinal to case number: 1 for RUNNING, 2 for FINISHED and 0 for every other
 * state.
 */
package unnamed;

class StateSwitchMap {
    static final int[] $SwitchMap$unnamed$TaskStatus = new int[TaskState.valuesCopy().length];

    static {
        try {
            $SwitchMap$unnamed$TaskStatus[TaskState.RUNNING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$TaskStatus[TaskState.FINISHED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
