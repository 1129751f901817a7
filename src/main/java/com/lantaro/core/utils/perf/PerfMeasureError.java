/*
 * Unchecked Error type that PerfMeasure builds when a measured time exceeds its threshold.
 */
package com.lantaro.core.utils.perf;

public class PerfMeasureError extends Error {

    public PerfMeasureError() {
        super();
    }

    public PerfMeasureError(String detailMessage) {
        super(detailMessage);
    }
}
