/*
 * Plain mutable holder for one timed record: the name and begin time are fixed when it is built,
 * while the end time and value have setters and can change afterwards.
 */
package com.b5m.raindrop.collector;

/**
 * One record of a collector: its metrics name, when it began and ended, and its value.
 */
public class CollectorInfo {

    private String metricsName;
    private long beginTimestamp;
    /**
     * Boxed so it can be null; AggregatorTest builds records with a null end and only a value.
     */
    private Long endTimestamp;
    private long value;

    public CollectorInfo(String metricsName, long beginTimestamp, Long endTimestamp, long value) {
        this.metricsName = metricsName;
        this.beginTimestamp = beginTimestamp;
        this.endTimestamp = endTimestamp;
        this.value = value;
    }

    public String getMetricsName() {
        return metricsName;
    }

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints end=null when no end was set.
        return "CollectorInfo[" + metricsName + ", begin=" + beginTimestamp + ", end=" + endTimestamp + ", value="
                + value + "]";
    }
}
