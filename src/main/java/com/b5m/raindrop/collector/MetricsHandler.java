/*
 * Sink for batches of Metrics, with listAll returning the data the handler currently holds.
 */
package com.b5m.raindrop.collector;

import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.List;

public interface MetricsHandler {
    /**
     * 处理传递过来的数据
     * @param metricses
     */
    public void handlerMetrics(List<Metrics> metricses);

    /**
     * list内所有的数据
     * @return
     */
    public List<Metrics> listAll();
}
