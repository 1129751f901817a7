/*
 * Returns the no-op FakeTaskMonitor in system overlay mode or when isFake is set, and otherwise a
 * polling TasksMonitor on the handler. Because the constructor fixes isFake to false, only the
 * config setting decides.
 */
package com.elvodex.android.runningtasks;

import android.os.Handler;

import com.lantaro.core.cfg.Cfg;

public class TaskMonitorCreator {
    private final boolean isFake;
    public TaskMonitorCreator() {
        isFake = false;
    }

    public ITaskMonitor newInstance(Handler handler) {
        if(isSystemOverlay() || isFake) {
            return new FakeTaskMonitor();
        }
        return new TasksMonitor(handler);
    }

    private boolean isSystemOverlay () {
        return Cfg.getInstance().isSystemOverlay();
    }
}
