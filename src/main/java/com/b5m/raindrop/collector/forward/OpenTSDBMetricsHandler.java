package com.b5m.raindrop.collector.forward;

import com.b5m.raindrop.collector.MetricsHandler;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.LinkedList;
import java.util.List;

public class OpenTSDBMetricsHandler implements MetricsHandler {

    @Override
    public void handlerMetrics(List<Metrics> metricses) {

    }

    @Override
    public List<Metrics> listAll() {
        // Always a new empty list, never null, so callers can iterate it safely.
        List<Metrics> metricses = new LinkedList<>();
        return metricses;
    }

}
