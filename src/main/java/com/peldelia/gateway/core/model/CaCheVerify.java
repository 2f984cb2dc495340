/*
 * Names one cached entry by kind and key, with a digest of its value. No hashing happens in this
 * class.
 */
package com.peldelia.gateway.core.model;

/**
 * 缓存校验请求：md5 为 key 对应缓存值JSON的MD5。
 */
public class CaCheVerify {

    private CacheType cacheType;

    private String key;

    private String md5;

    public CacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * 缓存类型。
     */
    public enum CacheType {
        /**
         * Seven kinds. Because enum constants are matched by name through valueOf, renaming one
         * changes the text that is accepted.
         */
        CACHE_ROUTE, CACHE_REDIRECT, CACHE_VALVE_ACL, CACHE_LOG, CACHE_CORS, CACHE_PORTS, CACHE_SECURITY_SETTING
    }
}
