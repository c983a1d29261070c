package com.b5m.raindrop.collector;

/**
 * 用于构造监控的代理
 */
public interface MonitorProxy {

    /**
     * 获取代理对象
     * @param clazz 目标类
     * @param types 构造参数的类型
     * @param args 构造参数
     * @return
     */
    public <T> T proxy(Class<T> clazz, Class<?>[] types, Object[] args);

}
