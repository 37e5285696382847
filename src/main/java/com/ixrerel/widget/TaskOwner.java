/*
 * Gives access to an object's TaskList.
 */
package com.ixrerel.widget;

public interface TaskOwner {
   TaskList<? extends AboutPanel> getTaskList();
}
