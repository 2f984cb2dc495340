/*
 * A cache that reports its type through getType, empties through clear and fills through load.
 */
package com.peldelia.gateway.common.cache;

/**
 * 治理数据缓存。
 */
public interface IGovernDataCache {

    String getType();

    void clear();

    void load();
}
