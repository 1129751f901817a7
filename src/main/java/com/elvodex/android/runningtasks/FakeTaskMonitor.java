/*
 * No-op monitor: start, stop and setListener do nothing, and currentTask always returns null, so
 * no task is ever reported.
 */
package com.elvodex.android.runningtasks;

public class FakeTaskMonitor implements ITaskMonitor {

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public String currentTask() {
        return null;
    }

    @Override
    public void setListener(IOnNewTaskListener listener) {

    }
}
