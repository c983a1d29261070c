/*
 * Feeds every CollectorInfo to four child aggregators: sum, count, max and min. Gathering reports
 * count, max, min and a derived avg under this aggregator's extended namespace. The sum is read
 * only to compute avg and is not itself added to the result. init and reset forward to all four
 * children.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.List;

public class StandardAggregator extends AbstractAggregator implements CollectorInfoAggregator {

    private static final String AVG_NAME = "avg";

    private CollectorInfoAggregator sumAggregator = new SumAggregator();
    private CollectorInfoAggregator countAggregator = new CountAggregator();
    private CollectorInfoAggregator maxAggregator = new MaxAggregator();
    private CollectorInfoAggregator minAggregator = new MinAggregator();

    public StandardAggregator(String name) {
        super(name);
    }

    @Override
    public void init() {
        sumAggregator.init();
        maxAggregator.init();
        minAggregator.init();
        countAggregator.init();
    }

    @Override
    public void process(CollectorInfo collectorInfo) {
        sumAggregator.process(collectorInfo);
        countAggregator.process(collectorInfo);
        maxAggregator.process(collectorInfo);
        minAggregator.process(collectorInfo);
    }

    @Override
    public void reset() {
        sumAggregator.reset();
        countAggregator.reset();
        maxAggregator.reset();
        minAggregator.reset();
    }

    @Override
    public void gatherValues(String namespace, long timestamp, List<Metrics> result) {

        namespace = appendNamespace(namespace);

        Long sum = null;
        Long count = null;

        List<Metrics> sumlist = sumAggregator.getValues(namespace, timestamp);
        List<Metrics> countlist = countAggregator.getValues(namespace, timestamp);

        // Result order is count, max, min, then avg when it can be computed.
        result.addAll(countlist);
        result.addAll(maxAggregator.getValues(namespace, timestamp));
        result.addAll(minAggregator.getValues(namespace, timestamp));

        // Only the first entry of each list is read; an empty list leaves the value null and
        // suppresses avg.
        if (sumlist.size() > 0) {
            sum = sumlist.get(0).getValue();
        }

        if (countlist.size() > 0) {
            count = countlist.get(0).getValue();
        }
        // Integer division truncates: a sum of 17 over a count of 3 gives an avg of 5. The count >
        // 0 check keeps a zero count from dividing by zero.
        if (sum != null && count != null && count > 0) {
            result.add(new Metrics(appendNamespace(namespace, AVG_NAME), sum / count, timestamp));
        }

    }

}
