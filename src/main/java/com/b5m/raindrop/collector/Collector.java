/*
 * Contract for a begin/commit measurement pair; NO_OP is one shared implementation whose calls do
 * nothing and whose name is null.
 */
package com.b5m.raindrop.collector;

/**
 * 颗粒收集器接口
 */
public interface Collector {

    public Collector NO_OP = new Collector() {
        public void begin() {}

        public void commit() {}

        public String getCollectorName() {
            return null;
        }
    };

    /**
     * collect开始
     */
    public void begin();

    /**
     * collect结束
     */
    public void commit();

    /**
     * 收集的名字
     */
    public String getCollectorName();
}
