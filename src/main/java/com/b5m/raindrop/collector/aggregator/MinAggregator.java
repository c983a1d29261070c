/*
 * Keeps the smallest value processed since the last reset, with null meaning none yet; the first
 * item always replaces null, and values 5, 9 and 3 end at 3.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;

public class MinAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    private static final String DEFAULT_NAME = "min";

    public MinAggregator() {
        this(DEFAULT_NAME);
    }

    public MinAggregator(String name) {
        super(name);
    }

    @Override
    public void init() {
        reset();
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        long v = collectorInfo.getValue();
        if (value == null || value > v) {
            value = v;
        }
    }
}
