/*
 * Contract for watching the current task with start and stop, and notifying one listener.
 */
package com.elvodex.android.runningtasks;

public interface ITaskMonitor {
    void start();
    void stop();

    String currentTask();

    void setListener(IOnNewTaskListener listener);
}
