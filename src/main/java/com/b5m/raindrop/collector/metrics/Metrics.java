/*
 * Data point with getters only, so a Metrics cannot change once built; the tests read it back by
 * name and value.
 */
package com.b5m.raindrop.collector.metrics;

/**
 * One data point: a metrics name, its value and the timestamp of the sample.
 */
public class Metrics {

    private String name;
    /**
     * Boxed, though AbstractAggregator only builds one when its value is not null.
     */
    private Long value;
    private long timestamp;

    public Metrics(String name, Long value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Long getValue() {
        return value;
    }

    /**
     * For example "db.latency.count 1765778896000 2".
     */
    @Override
    public String toString() {
        // A null value prints as the word null.
        return name + " " + timestamp + " " + value;
    }
}
