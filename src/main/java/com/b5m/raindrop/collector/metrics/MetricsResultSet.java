/*
 * Carries one batch of metrics between two threads; result stays null until setResult is first
 * called.
 */
package com.b5m.raindrop.collector.metrics;

import java.util.List;

/**
 * Set by the manager's processor thread and polled by the caller of getAllMetricses, so the
 * result is volatile.
 */
public class MetricsResultSet {

    private volatile List<Metrics> result;

    public List<Metrics> getResult() {
        return result;
    }

    public void setResult(List<Metrics> result) {
        this.result = result;
    }
}
