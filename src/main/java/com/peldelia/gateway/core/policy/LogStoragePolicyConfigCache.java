/*
 * Keeps log-storage configurations in a concurrent map keyed by the policy-id cache key. When a
 * policy is added, its JSON text is bound to LogStorageConfig with fastjson; on delete, the entry
 * is removed by key.
 */
package com.peldelia.gateway.core.policy;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.LogStorageConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("LogStorage")
public class LogStoragePolicyConfigCache implements PolicyConfigCache {

    private final Map<String, LogStorageConfig> LOG_STORAGE_CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public LogStorageConfig getPolicyConfig(String configCacheKey) {
        return LOG_STORAGE_CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        LogStorageConfig logStorageConfig = JSONObject.parseObject(apiPolicy.getPolicyConfig(), LogStorageConfig.class);
        // ConcurrentHashMap rejects null values, so a parse that returns null makes this put throw
        // NullPointerException.
        LOG_STORAGE_CONFIG_MAP.put(getConfigCacheKey(apiPolicy), logStorageConfig);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        LOG_STORAGE_CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        // Same string as the bean name given in the Component annotation.
        return "LogStorage";
    }
}
