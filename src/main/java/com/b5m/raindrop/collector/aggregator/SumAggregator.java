/*
 * Adds up the values processed since the last reset, with null meaning none yet; values 5, 9 and 3
 * give 17. Long addition wraps silently on overflow.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;

public class SumAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    private static final String DEFAULT_NAME = "sum";

    public SumAggregator() {
        this(DEFAULT_NAME);
    }

    public SumAggregator(String name) {
        super(name);
    }

    @Override
    public void init() {
        reset();
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        long v = collectorInfo.getValue();
        // The first item sets the total instead of adding, since value starts out null.
        if (value == null) {
            value = v;
        } else {
            value += v;
        }
    }

}
