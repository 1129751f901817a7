/*
 * Callback given the name of a newly detected current task.
 */
package com.elvodex.android.runningtasks;

public interface IOnNewTaskListener {
    void onNewTask(String task);
}
