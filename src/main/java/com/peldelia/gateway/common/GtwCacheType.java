/*
 * Names the gateway's cache kinds; route is the only constant.
 */
package com.peldelia.gateway.common;

/**
 * 网关缓存类型。
 */
public enum GtwCacheType {
    route
}
