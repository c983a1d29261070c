/*
 * Brackets every intercepted method call between begin and commit on a LatencyCollecter created
 * from the given metrics name, while cglib's MethodProxy runs the superclass's own implementation
 * so the proxied object keeps its behavior.
 */
package com.b5m.raindrop.collector.db.mongo;

import com.b5m.raindrop.collector.Collector;
import com.b5m.raindrop.collector.LatencyCollecter;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 
 * <p>
 * Title: CglibAOPMonitor.java
 * </p>
 * <p>
 * Description:Method Interceptor for each db layer action
 * </p>
 */
public class CglibAOPMonitor implements MethodInterceptor {

    private Collector collector;

    public CglibAOPMonitor(String metricsName) {
        collector = new LatencyCollecter(metricsName);
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args,
            MethodProxy proxy) throws Throwable {
        try {
            collector.begin();
            return proxy.invokeSuper(obj, args);
        } finally {
            // Placed in finally so commit is reached even when the superclass method throws,
            // keeping every begin paired with a commit.
            collector.commit();
        }
    }
}
