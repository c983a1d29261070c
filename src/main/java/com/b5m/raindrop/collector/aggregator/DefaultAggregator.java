/*
 * Groups CollectorInfo items by metrics name, giving each name its own StandardAggregator created
 * the first time that name appears. Gathering flattens every group's metrics into one list under
 * the extended namespace. init and reset are forwarded to each group present at that moment, and
 * reset keeps the map entries, so groups are never removed.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    /**
     * Keyed by metrics name; HashMap accepts a null key, and its iteration order is unspecified,
     * so the order of groups in the gathered list is not fixed.
     */
    private Map<String, CollectorInfoAggregator> aggregators = new HashMap<String, CollectorInfoAggregator>();

    public DefaultAggregator() {
        super("");
    }

    @Override
    public void init() {
        for (CollectorInfoAggregator aggregator : aggregators.values()) {
            aggregator.init();
        }
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        String metricsName = collectorInfo.getMetricsName();
        CollectorInfoAggregator aggregator = aggregators.get(metricsName);
        if (aggregator == null) {
            aggregator = new StandardAggregator(metricsName);
            aggregators.put(metricsName, aggregator);
        }
        aggregator.process(collectorInfo);
    }

    @Override
    public void reset() {
        for (CollectorInfoAggregator aggregator : aggregators.values()) {
            aggregator.reset();
        }
    }

    @Override
    public void gatherValues(String namespace, long timestamp, List<Metrics> result) {

        namespace = appendNamespace(namespace);

        for (CollectorInfoAggregator aggregator : aggregators.values()) {
            result.addAll(aggregator.getValues(namespace, timestamp));
        }
    }

}
