/*
 * Process-wide singleton that buffers incoming Metrics batches in a TailQueue and drains them on
 * request. handlerMetrics appends one batch. listAll removes every buffered batch and returns
 * their entries oldest first, so a second call with nothing added in between returns an empty
 * list.
 */
package com.b5m.raindrop.collector.cache;

import com.b5m.raindrop.collector.MetricsHandler;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.util.LinkedList;
import java.util.List;

/**
 * 存放metrics的集合
 */
public class CacheMetricsHandler implements MetricsHandler {

    private static CacheMetricsHandler _instance;

    /**
     * With 120 slots the queue holds at most 119 batches; once full, each new batch drops the
     * oldest one.
     */
    private TailQueue<List<Metrics>> queue = new TailQueue<List<Metrics>>(120);

    private CacheMetricsHandler() {
    }

    /**
     * 方法体内只是简单的把metrics传入tail queue
     */
    @Override
    public void handlerMetrics(List<Metrics> metricses) {
        queue.add(metricses);
    }

    /**
     * 将queue内的内容全部取出并返回
     */
    @Override
    public synchronized List<Metrics> listAll() {
        List<Metrics> result = new LinkedList<Metrics>();
        List<Metrics> item = null;
        while ((item = queue.get()) != null) {
            result.addAll(item);
        }
        return result;
    }

    /**
     * Created on the first call; synchronized so concurrent first calls still build only one
     * instance.
     */
    public static synchronized CacheMetricsHandler getInstance() {
        if (_instance == null) {
            _instance = new CacheMetricsHandler();
        }
        return _instance;
    }

}
