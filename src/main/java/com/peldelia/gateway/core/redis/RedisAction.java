/*
 * RedisMessageListener calls this once for each matching key change.
 */
package com.peldelia.gateway.core.redis;

/**
 * redis key变化后的缓存更新动作：key、当前值、是否为新增/修改(true)或删除(false)。
 */
@FunctionalInterface
public interface RedisAction<K, V, F> {

    void action(K key, V value, F flag);
}
