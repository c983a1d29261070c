/*
 * Drives the CollectorManager singleton with the CacheMetricsHandler: setup starts it with an
 * hour-long interval, so each test triggers samples by hand and reads the batch back with
 * getAllMetricses. The tests rely on getAllMetricses answering only after the triggered sample has
 * been handled, and on each sample covering only records since the previous one. The init, sample
 * and time helpers are shared with other test classes, which all work on the same manager.
 */
package com.b5m.raindrop.collector.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.b5m.raindrop.collector.Collector;
import com.b5m.raindrop.collector.LatencyCollecter;
import com.b5m.raindrop.collector.aggregator.StandardAggregator;
import com.b5m.raindrop.collector.cache.CacheMetricsHandler;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class CollectorManagerTest {

    private static CollectorManager cm = CollectorManager.getInstance();

    /**
     * A call that waits on a full ring fails its test instead of hanging the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    @BeforeClass
    public static void init() throws Exception {
        assertTrue(cm.getAllMetricses().isEmpty());
        cm.setMetricsHandler(CacheMetricsHandler.getInstance());
        // Only the first timer signal fires during the test; the rest come from triggerSampleSignal.
        cm.setSampleInterval(3600000);
        cm.init();
    }

    @Before
    public void drain() throws Exception {
        // Reads and drops whatever earlier tests or the startup signal left, so each test's first
        // sample holds only its own records.
        cm.getAllMetricses();
    }

    /**
     * Triggers a sample and returns its metrics by name, in the order the manager gave them. Other
     * test classes that run the manager with the cache handler use it and init too.
     */
    public static Map<String, Long> sample() throws Exception {
        cm.triggerSampleSignal();
        // A LinkedHashMap keeps the manager's order, which the indexOf checks below depend on; a
        // repeated name keeps its last value.
        Map<String, Long> values = new LinkedHashMap<String, Long>();
        for (Metrics metrics : cm.getAllMetricses()) {
            values.put(metrics.getName(), metrics.getValue());
        }
        return values;
    }

    public static void time(Collector collector, long millis) throws InterruptedException {
        collector.begin();
        // Aims for a latency of at least millis, which the max >= 30 check relies on.
        Thread.sleep(millis);
        collector.commit();
    }

    @Test
    public void timedCodeGivesCountMaxMinAvgOfItsPeriodOnly() throws Exception {
        LatencyCollecter collector = new LatencyCollecter("db");
        // One record near 30 ms and one near 0, e.g. 31 and 0: count 2, max 31, min 0, and avg (31
        // + 0) / 2 truncated to 15.
        time(collector, 30);
        time(collector, 0);

        Map<String, Long> values = sample();
        assertEquals(Long.valueOf(2), values.get("db.latency.count"));
        long max = values.get("db.latency.max");
        long min = values.get("db.latency.min");
        assertTrue(max >= 30 && min < 30);
        assertEquals(Long.valueOf((max + min) / 2), values.get("db.latency.avg"));

        // The earlier sample reset the aggregators, so with no new records the name is absent, not
        // zero.
        assertFalse(sample().containsKey("db.latency.count"));
    }

    @Test
    public void configuredAggregatorsTakeTheirMetricsAndTheRestGoToTheDefault() throws Exception {
        time(new LatencyCollecter("counted"), 0);
        time(new LatencyCollecter("counted"), 0);
        time(new LatencyCollecter("unlisted"), 0);
        time(new LatencyCollecter("listed"), 0);

        List<String> names = new ArrayList<String>(sample().keySet());
        // Only the CountAggregator is built for counted.latency, and it reports under the bare name.
        assertTrue(names.contains("counted.latency"));
        assertFalse(names.contains("counted.latency.count"));
        // Configured values come before the default aggregator's. In the default's hash map
        // unlisted.latency would come first, so this order shows listed.latency got its own
        // StandardAggregator.
        assertTrue(names.indexOf("listed.latency.avg") >= 0);
        assertTrue(names.indexOf("listed.latency.avg") < names.indexOf("unlisted.latency.count"));
    }

    @Test
    public void disabledCollectorsRecordNothing() throws Exception {
        time(new LatencyCollecter("off", false), 0);
        time(Collector.NO_OP, 0);
        // Neither a disabled collector nor NO_OP records anything, so the batch is empty.
        assertTrue(sample().isEmpty());
    }

    @Test
    public void aggregatorsRegisteredWhileSamplingLeaveTheManagerRunning() throws Exception {
        // Each registration can race the processor thread's sampling; 2000 rounds make an overlap
        // likely, and the final count shows the thread still runs.
        for (int i = 0; i < 2000; i++) {
            cm.registerAggregator(new StandardAggregator("registered" + i));
            cm.triggerSampleSignal();
        }
        time(new LatencyCollecter("db"), 0);
        assertEquals(Long.valueOf(1), sample().get("db.latency.count"));
    }

    @Test
    public void destroyStopsTheManagerWithoutBlockingCollectorsAndInitStartsItAgain() throws Exception {
        cm.destroy();
        final LatencyCollecter collector = new LatencyCollecter("stopped");
        // More records than the ring holds: with the manager stopped they are dropped, not queued.
        Thread producer = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 10000; i++) {
                    collector.begin();
                    collector.commit();
                }
            }
        };
        // Daemon, so a producer stuck in commit cannot keep the JVM alive after the test fails.
        producer.setDaemon(true);
        producer.start();
        producer.join(5000);
        // Still alive after 5 s means begin or commit blocked on the stopped manager.
        assertFalse(producer.isAlive());

        cm.init();
        time(new LatencyCollecter("db"), 0);
        // The restarted manager counts a new record exactly once.
        assertEquals(Long.valueOf(1), sample().get("db.latency.count"));
    }
}
