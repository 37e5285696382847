/*
 * Links a view to listeners through an ObjectTask. The task is registered with the TaskManager on
 * construction and collects the targets passed to addListener. setView stores the view, marks this
 * item done, then finishes the task.
 */
package com.ixrerel.Shared;

import java.lang.reflect.Method;

public class Binding extends LayoutItem {
    public Binding() {
        TaskManager.getInstance().addTask(handler);
    }
    
    public void setView(final LayoutItem view) {
        this.view = view;
        this.onDone(null);
        handler.finish();
    }
    
    public void addListener(final Object target, final Method callback) {
        handler.addTarget(target, callback);
    }
    
    public LayoutItem view;
    
    private final ObjectTask handler = new ObjectTask().attach(this);
}
