/*
 * Gives aggregators a shared name, reset and report path: getValues hands a new list to
 * gatherValues, which adds at most one Metrics built from value under the joined name. value is
 * protected so a subclass can set it, and reset puts it back to null so the next report adds
 * nothing.
 */
package com.b5m.raindrop.collector.aggregator;

import com.b5m.raindrop.collector.CollectorInfoAggregator;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the aggregators. Those that keep one number use value, which stays null until the first
 * record since reset, and report it under the namespace joined with their name.
 */
public abstract class AbstractAggregator implements CollectorInfoAggregator {

    private String name;

    /**
     * Null marks a period with no record, so an empty period reports nothing rather than a zero.
     */
    protected Long value;

    public AbstractAggregator(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void reset() {
        value = null;
    }

    @Override
    public List<Metrics> getValues(String namespace, long currentTimestamp) {
        List<Metrics> result = new LinkedList<Metrics>();
        gatherValues(namespace, currentTimestamp, result);
        return result;
    }

    /**
     * Adds nothing when no record was seen since reset.
     */
    public void gatherValues(String namespace, long timestamp, List<Metrics> result) {
        if (value != null) {
            // The timestamp is the one passed in, not a time taken from any record.
            result.add(new Metrics(appendNamespace(namespace), value, timestamp));
        }
    }

    protected String appendNamespace(String namespace) {
        return appendNamespace(namespace, name);
    }

    /**
     * Joins with DOT, leaving out an empty part: ("", "db") gives "db", ("db", "") gives "db".
     */
    protected String appendNamespace(String namespace, String name) {
        // When both parts are empty the name is returned as is, so (null, null) gives null.
        if (namespace == null || namespace.length() == 0) {
            return name;
        }
        if (name == null || name.length() == 0) {
            return namespace;
        }
        return namespace + DOT + name;
    }
}
