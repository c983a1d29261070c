/*
 * Collector whose id gets a ".latency" suffix and whose recorded value is the milliseconds elapsed
 * between begin and commit.
 */
package com.b5m.raindrop.collector;

/**
 * 时间类型颗粒
 */
public class LatencyCollecter extends BaseCollector {

    public LatencyCollecter(String id) {
        this(id, true);
    }

    public LatencyCollecter(String id, boolean enable) {
        super(id + ".latency");
        this.enable = enable;
    }

    /**
     * Example: begin at 1000 and commit at 1250 store a value of 250.
     */
    @Override
    public void commit(CollectorInfo collectorInfo) {
        // 将时间差写入
        collectorInfo.setValue(collectorInfo.getEndTimestamp() - collectorInfo.getBeginTimestamp());
    }

}
