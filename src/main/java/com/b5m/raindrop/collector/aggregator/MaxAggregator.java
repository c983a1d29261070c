/*
 * Keeps the largest value processed since the last reset, with null meaning none yet; the first
 * item always replaces null, and values 5, 9 and 3 end at 9.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;

public class MaxAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    private static final String DEFAULT_NAME = "max";

    public MaxAggregator() {
        this(DEFAULT_NAME);
    }

    public MaxAggregator(String name) {
        super(name);
    }

    @Override
    public void init() {
        reset();
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        long v = collectorInfo.getValue();
        if (value == null || value < v) {
            value = v;
        }
    }
}
