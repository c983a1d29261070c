/*
 * Mutable event slot for an LMAX Disruptor ring buffer, carrying a CollectorInfo, a
 * MetricsResultSet, a timestamp and a Type tag. EVENT_FACTORY lets the ring buffer preallocate
 * empty instances that are then reused, so publishers overwrite these fields instead of creating
 * new events.
 */
package com.b5m.raindrop.collector;

import com.b5m.raindrop.collector.metrics.MetricsResultSet;
import com.lmax.disruptor.EventFactory;

public class CollectorInfoEvent {

    /**
     * Plain unsynchronized fields; because each instance is reused, a field the current publisher
     * does not set keeps the value left by the slot's previous use.
     */
    private CollectorInfo collectorInfo;
    private MetricsResultSet metricsResultSet;
    private long timestamp;
    private Type type;

    public static enum Type {
        DATA, SECOND_SIGNAL, FETCH_METRICS,
    }

    public CollectorInfo getCollectorInfo() {
        return this.collectorInfo;
    }

    public void setCollectorInfo(CollectorInfo collectorInfo) {
        this.collectorInfo = collectorInfo;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public MetricsResultSet getMetricsResultSet() {
        return metricsResultSet;
    }

    public void setMetricsResultSet(MetricsResultSet metricsResultSet) {
        this.metricsResultSet = metricsResultSet;
    }

    public static EventFactory<CollectorInfoEvent> getEventFactory() {
        return EVENT_FACTORY;
    }

    /**
     * Each call returns a fresh event with null fields and a zero timestamp; the Disruptor calls
     * it once per ring slot when it builds the buffer.
     */
    public static final EventFactory<CollectorInfoEvent> EVENT_FACTORY = new EventFactory<CollectorInfoEvent>() {
        @Override
        public CollectorInfoEvent newInstance() {
            return new CollectorInfoEvent();
        }
    };

}
