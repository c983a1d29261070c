/*
 * Contract for aggregators that take CollectorInfo items through process, report them as Metrics
 * lists for a namespace and timestamp, and can be reset.
 */
package com.b5m.raindrop.collector;

import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.List;

public interface CollectorInfoAggregator {

    public final static String DOT = ".";

    public void init();

    public void process(CollectorInfo collectorInfo);

    public void reset();

    public List<Metrics> getValues(String namespace, long currentTimestamp);

    public String getName();

}
