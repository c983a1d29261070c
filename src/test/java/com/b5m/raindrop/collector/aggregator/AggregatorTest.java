/*
 * Feeds four records straight into a StandardAggregator without the manager, checks the four
 * values it reports and their order, then checks that reset leaves nothing to report.
 */
package com.b5m.raindrop.collector.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AggregatorTest {

    @Test
    public void standardReportsCountMaxMinAndTruncatedAvgUntilReset() {
        StandardAggregator aggregator = new StandardAggregator("x");
        for (long value : new long[] { 3, 1, 4, 2 }) {
            aggregator.process(new CollectorInfo("x", 0, null, value));
        }
        List<String> lines = new ArrayList<String>();
        // An empty namespace leaves the names bare, as in x.count.
        for (Metrics metrics : aggregator.getValues("", 7)) {
            lines.add(metrics.toString());
        }
        // Sum 10 over count 4 gives avg 2.
        assertEquals("[x.count 7 4, x.max 7 4, x.min 7 1, x.avg 7 2]", lines.toString());

        aggregator.reset();
        // After reset no zero counts come back, only an empty list.
        assertTrue(aggregator.getValues("", 8).isEmpty());
    }
}
