/*
 * Measures the wall-clock time of an operation in debug builds and logs it through Timber,
 * escalating to error level when a threshold is exceeded. Callers construct with a name and an
 * optional threshold, then call start once. After that, stop(opName) logs numbered intermediate
 * steps and stop() logs the end. Every stop measures from the same start time, so step times are
 * cumulative. When method tracing is on, start begins an Android method trace named after the
 * operation, and only the no-argument stop ends it.
 */
package com.lantaro.core.utils.perf;

import android.os.Debug;

import com.lantaro.core.Binfo;

import java.util.Date;

import timber.log.Timber;

public class PerfMeasure {

    /**
     * Default threshold in milliseconds, one frame at 60fps; the int constructors replace it.
     */
    private static final float ASSERT_TIME_DEFAUT = 16.7f; // 60fps
    private static final String START_MSG = "%s started in %d time";
    private static final String STOP_STEP_MSG = "%s step[%d] %s finished in %s ms";
    private static final String STOP_MSG = "%s finished in %s ms";
    private static final boolean ASSERTION_ENABLED = false;

    private final String mOperationName;

    private final float mAssertTime;
    private long mStartTime;
    private boolean mMethodTraceEnabled;
    /**
     * Counts stop(opName) calls and is never reset, so step numbers keep growing across restarts
     * of the same instance.
     */
    private int mStepNum = 0;

    public PerfMeasure(String operationName) {
        mOperationName = operationName;
        mAssertTime = ASSERT_TIME_DEFAUT;
        mMethodTraceEnabled = false;
    }

    public PerfMeasure(String operationName, int assertTime) {
        mOperationName = operationName;
        mAssertTime = assertTime;
        mMethodTraceEnabled = false;
    }

    public PerfMeasure(String operationName, int assertTime, boolean enabledMethodTrace) {
        mOperationName = operationName;
        mAssertTime = assertTime;
        mMethodTraceEnabled = enabledMethodTrace;
    }

    public PerfMeasure start() {
        if (Binfo.isDebug()) {
            mStartTime = System.currentTimeMillis();
            if (mMethodTraceEnabled)
                Debug.startMethodTracing(mOperationName);

            // The start time is logged as epoch milliseconds, not as a duration.
            Timber.v(START_MSG, mOperationName, mStartTime);
        }
        return this;
    }

    public void stop(String opName) {
        if (Binfo.isDebug()) {
            // Measured from start, not from the previous step: steps finishing 5 ms and 12 ms
            // after start log 5 and 12.
            long perfTime = System.currentTimeMillis() - mStartTime;
            mStepNum++;
            if (mAssertTime > 0 && perfTime > mAssertTime) new PerfMeasureError(String.format(STOP_STEP_MSG, mOperationName, mStepNum, opName, new Date(perfTime)));
            // A threshold of zero or less disables error-level logging; with the default 16.7, a
            // 17 ms step logs at error level and a 16 ms step at verbose.
            if (mAssertTime > 0 && perfTime > mAssertTime)
                Timber.e(STOP_STEP_MSG, mOperationName, mStepNum, opName, perfTime);
            else Timber.v(STOP_STEP_MSG, mOperationName, mStepNum, opName, perfTime);
        }
    }

    public void stop() {
        if (Binfo.isDebug()) {
            long perfTime = System.currentTimeMillis() - mStartTime;
            if (mAssertTime > 0 && perfTime > mAssertTime)
                new PerfMeasureError(String.format(STOP_MSG, mOperationName, new Date(perfTime)));
            if (mAssertTime > 0 && perfTime > mAssertTime)
                Timber.e(STOP_MSG, mOperationName, perfTime);
            else Timber.v(STOP_MSG, mOperationName, perfTime);

            if (mMethodTraceEnabled) Debug.stopMethodTracing();
        }
    }
}
