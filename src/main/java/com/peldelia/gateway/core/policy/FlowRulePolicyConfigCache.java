/*
 * Keeps the parsed config of each flow-control policy in memory, keyed by getConfigCacheKey:
 * addPolicyConfig parses the JSON into a FlowRuleConfig and stores it, getPolicyConfig reads it,
 * deletePolicyConfig removes it.
 */
package com.peldelia.gateway.core.policy;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.FlowRuleConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 流控策略配置缓存。The bean name equals getPolicyType(): PolicyConfigCacheUtil looks it up by
 * that name.
 */
@Component("FlowRule")
public class FlowRulePolicyConfigCache implements PolicyConfigCache {

    /**
     * Separate from the circuit-breaking map, so one cache key never mixes the two config types.
     */
    private final Map<String, FlowRuleConfig> CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public FlowRuleConfig getPolicyConfig(String configCacheKey) {
        return CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        FlowRuleConfig config = JSONObject.parseObject(apiPolicy.getPolicyConfig(), FlowRuleConfig.class);
        CONFIG_MAP.put(getConfigCacheKey(apiPolicy), config);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        // Removing a key that was never added does nothing.
        CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        return "FlowRule";
    }
}
