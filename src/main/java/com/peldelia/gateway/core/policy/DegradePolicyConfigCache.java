/*
 * Keeps the parsed config of each circuit-breaking policy in memory: addPolicyConfig turns the
 * policy's JSON into a DegradeConfig and files it under getConfigCacheKey, where getPolicyConfig
 * reads it and deletePolicyConfig drops it.
 */
package com.peldelia.gateway.core.policy;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.DegradeConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 熔断降级策略配置缓存。The bean name equals getPolicyType(): PolicyConfigCacheUtil looks it up by
 * that name.
 */
@Component("Degrade")
public class DegradePolicyConfigCache implements PolicyConfigCache {

    /**
     * Thread-safe map, so lookups may overlap with updates without locking.
     */
    private final Map<String, DegradeConfig> CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public DegradeConfig getPolicyConfig(String configCacheKey) {
        return CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        DegradeConfig config = JSONObject.parseObject(apiPolicy.getPolicyConfig(), DegradeConfig.class);
        // Overwrites any earlier config under the same key, so re-adding a policy updates it.
        CONFIG_MAP.put(getConfigCacheKey(apiPolicy), config);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        return "Degrade";
    }
}
