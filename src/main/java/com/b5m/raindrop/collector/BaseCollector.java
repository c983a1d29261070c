/*
 * Times one unit of work per thread. begin stores a CollectorInfo in a ThreadLocal, and commit
 * takes it back and stamps the end time. commit then lets a subclass fill in the value through the
 * protected commit hook and passes the info to the CollectorManager singleton. Calls must pair
 * begin then commit on the same thread, and a false enable flag turns both into no-ops.
 */
package com.b5m.raindrop.collector;

import com.b5m.raindrop.collector.daemon.CollectorManager;

/**
 * 基本的颗粒类 持有一个threadlocal，用它去将infomation写入到一个CollectorInfo，在end时候将它交于监控中心
 */
public abstract class BaseCollector implements Collector {

    /**
     * Per-thread slot, so threads sharing one collector never see each other's pending info.
     */
    private ThreadLocal<CollectorInfo> ci = new ThreadLocal<CollectorInfo>();
    protected String id;
    protected boolean enable = true;
    private CollectorManager cm;

    public BaseCollector(String id) {
        this.id = id;
        cm = CollectorManager.getInstance();
    }

    /**
     * collect开始
     */
    public void begin() {
        if (!enable) {
            return;
        }
        // A second begin before commit keeps the first start time, so repeated begin calls on one
        // thread are measured from the first.
        if (ci.get() == null) {
            CollectorInfo collectorInfo = new CollectorInfo(id, System.currentTimeMillis(), null, 1L);// 这里使用系统时间
            ci.set(collectorInfo);
        }
    }

    /**
     * collect结束
     */
    public void commit() {
        // If enable is switched off between begin and commit, the pending info stays in this
        // thread's slot until a commit after re-enabling.
        if (!enable) {
            return;
        }
        CollectorInfo collectorInfo = ci.get();
        // Cleared before the hook runs, so the thread starts fresh at its next begin even if the
        // hook or the manager throws. A commit without a matching begin finds null and does
        // nothing.
        ci.remove();
        if (collectorInfo != null) {
            collectorInfo.setEndTimestamp(System.currentTimeMillis());
            commit(collectorInfo);
            // 将collectorinfo 交于collectormanager管理
            cm.addCollectorInfo(collectorInfo);
        }
    }

    /**
     * 本方法留给子类重写
     * @param collectorInfo
     */
    protected void commit(CollectorInfo collectorInfo) {}

    /**
     * 获取Collector标识
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 和id一致
     */
    public String getCollectorName() {
        return id;
    }
}
