/*
 * Base class for actions applied to a HistoryDocument. Every hook is a no-op or a permissive
 * default: start and write are allowed, the action is not undoable and its priority is 1.
 * Subclasses override only the steps they need.
 */
package com.ixrerel.Shared;

import app.core.ReflectBase;

import java.io.IOException;

public class BaseAction extends ReflectBase implements Cloneable {
    public void onStart(final HistoryDocument doc) {}
    public void onPrepare(final HistoryDocument doc) {}
    /**
     * Writes nothing by default, so an action adds data to the stream only if it overrides this.
     */
    public void write(final HistoryDocument doc, final DataStream ds) throws IOException {}
    public void onFinish(final HistoryDocument doc) {}
    public void onCancel(final HistoryDocument doc) {}
    public boolean canStart(final HistoryDocument doc) {
        return true;
    }
    public boolean canWrite(final HistoryDocument doc, final DataStream ds) {
        return true;
    }
    public boolean isUndoable(final HistoryDocument doc) {
        return false;
    }
    
    public int getPriority() {
        return 1;
    }
}
