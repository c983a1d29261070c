/*
 * Counts how many CollectorInfo items were processed since the last reset, ignoring their values.
 * value is null until the first item, then becomes 1, 2, 3 and so on.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;

public class CountAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    private static final String DEFAULT_NAME = "count";

    public CountAggregator() {
        this(DEFAULT_NAME);
    }

    public CountAggregator(String name) {
        super(name);
    }

    @Override
    public void init() {
        reset();
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        if (value == null) {
            value = 1L;
        } else {
            value++;
        }
    }

}
