/*
 * Builds cglib subclasses of a given class in which only chosen methods are routed through a
 * monitoring callback, while every other method falls through to NoOp and runs the superclass code
 * unchanged. The helper acts as both the factory and the CallbackFilter. proxy hands the enhancer
 * this object's callbacks array and itself as the filter. The enhancer then asks accept for each
 * method, and accept answers with an index into that array. Methods are chosen by comparing
 * Method.toGenericString() with the stored strings, so the set must hold exact generic signatures.
 */
package com.b5m.raindrop.collector.db.mongo;

import com.b5m.raindrop.collector.MonitorProxy;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

/**
 * Proxy Helper for MonitorTemplate<br>
 * The proxy class keep the origin class's behavior.<br>
 * Using common monitor:<br>
 * <code>
 * <pre>
 *  MongoTemplateProxyHelper proxyHelper = new MongoTemplateProxyHelper(metricsName);
 *  MongoTemplate template = proxyHelper.proxy(MongoTemplate.class, constructorTypes, params);
 * </pre>
 * </code> Using Customer monitor:<br>
 * <code>
 * <pre>
 * MongoTemplateProxyHelper proxyHelper = new MongoTemplateProxyHelper(proxyMethods, callback);
 * MongoTemplate template = proxyHelper.proxy(MongoTemplate.class, constructorTypes, params);
 * Callback[] callbacks = proxyHelper.getCallbacks();
 * Callback callback = callbacks[0];
 * </pre>
 * </code>
 * <p>
 * Title: MongoTemplateProxyHelper.java
 * </p>
 */
public class MongoTemplateProxyHelper implements CallbackFilter, MonitorProxy {

    /**
     * Filled with the built-in MongoTemplate signatures by the metrics-name constructor; the other
     * constructor replaces it with the caller's own set.
     */
    private Set<String> proxyMethods = new HashSet<>();

    private Callback[] callbacks;

    public MongoTemplateProxyHelper(String metricsName) {
        proxyMethods
                .add("public <T> java.util.List<T> org.springframework.data.mongodb.core.MongoTemplate.findAll(java.lang.Class<T>)");
        proxyMethods
                .add("public <T> java.util.List<T> org.springframework.data.mongodb.core.MongoTemplate.findAll(java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.findOne(org.springframework.data.mongodb.core.query.Query," +
                		"java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> java.util.List<T> org.springframework.data.mongodb.core.MongoTemplate.find(org.springframework.data.mongodb.core.query.Query," +
                		"java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.findById(java.lang.Object,java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.findAndModify(org.springframework.data.mongodb.core.query.Query," +
                		"org.springframework.data.mongodb.core.query.Update,org.springframework.data.mongodb.core.FindAndModifyOptions," +
                		"java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.findAndRemove(org.springframework.data.mongodb.core.query.Query," +
                		"java.lang.Class<T>,java.lang.String)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.execute(java.lang.String," +
                		"org.springframework.data.mongodb.core.CollectionCallback<T>)");
        proxyMethods
                .add("public <T> T org.springframework.data.mongodb.core.MongoTemplate.execute(org.springframework.data.mongodb.core.DbCallback<T>)");
        // Order matters: accept returns 0 for a selected method and 1 for any other, so the
        // monitor must sit at index 0 and NoOp at index 1.
        callbacks = new Callback[] { new CglibAOPMonitor(metricsName), NoOp.INSTANCE };
    }

    public MongoTemplateProxyHelper(Set<String> proxyMethods, Callback callback) {
        this.proxyMethods = proxyMethods;
        // The custom callback takes index 0 for the same reason, and the caller's set is stored as
        // the field itself.
        this.callbacks = new Callback[] { callback, NoOp.INSTANCE };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T proxy(Class<T> superClass, Class<?>[] types, Object[] args) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(superClass);
        enhancer.setCallbacks(callbacks);
        enhancer.setCallbackFilter(this);
        // create picks the superclass constructor whose parameter types match types and calls it
        // with args, so both arrays must line up in length and order.
        return (T) enhancer.create(types, args);
    }

    @Override
    public int accept(Method method) {
        // Exact string match: findAll(Class) yields "public <T> java.util.List<T>
        // org.springframework.data.mongodb.core.MongoTemplate.findAll(java.lang.Class<T>)", which
        // is in the set, so it gets 0. A method absent from the set, or one whose string differs
        // even by a space, gets 1 and goes untimed.
        return proxyMethods.contains(method.toGenericString()) ? 0 : 1;
    }

    /**
     * Returns the internal array itself, in which index 0 is the monitoring callback.
     */
    public Callback[] getCallbacks() {
        return callbacks;
    }
}
