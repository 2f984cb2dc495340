/*
 * Defines the per-type contract for caching parsed policy configurations keyed by policy id.
 */
package com.peldelia.gateway.core.policy;

import com.peldelia.gateway.core.model.policy.ApiPolicy;

/**
 * 策略配置缓存
 */
public interface PolicyConfigCache {
    /**
     * For policy id "42" the key is "esb-policy-config-42".
     */
    default String getConfigCacheKey(ApiPolicy apiPolicy) {
        return "esb-policy-config-" + apiPolicy.getId();
    }

    <T> T getPolicyConfig(String configCacheKey);

    void addPolicyConfig(ApiPolicy apiPolicy);

    void deletePolicyConfig(String configCacheKey);

    String getPolicyType();
}
