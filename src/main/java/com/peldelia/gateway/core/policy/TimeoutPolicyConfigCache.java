/*
 * Keeps timeout settings per policy in a concurrent map keyed by the policy-id cache key. Instead
 * of binding the JSON directly, addPolicyConfig reads the hyphenated connect-timeout and
 * response-timeout fields and copies them into a new TimeoutConfig.
 */
package com.peldelia.gateway.core.policy;

import com.alibaba.fastjson2.JSONObject;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.TimeoutConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("Timeout")
public class TimeoutPolicyConfigCache implements PolicyConfigCache {
    private final Map<String, TimeoutConfig> TIMEOUT_CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public TimeoutConfig getPolicyConfig(String configCacheKey) {
        return TIMEOUT_CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        JSONObject jsonObject = JSONObject.parseObject(apiPolicy.getPolicyConfig());
        // Reads each value by explicit key because the JSON names are hyphenated; an absent key
        // gives null, and that null is passed on to the setter.
        Integer connectTimeout = jsonObject.getInteger("connect-timeout");
        Long responseTimeout = jsonObject.getLong("response-timeout");
        TimeoutConfig timeoutConfig = new TimeoutConfig();
        timeoutConfig.setConnectTimeout(connectTimeout);
        timeoutConfig.setResponseTimeout(responseTimeout);
        // Replaces any entry left by an earlier add with the same policy id.
        TIMEOUT_CONFIG_MAP.put(getConfigCacheKey(apiPolicy), timeoutConfig);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        TIMEOUT_CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        return "Timeout";
    }
}
