/*
 * Keeps key-auth configurations in a concurrent map keyed by the policy-id cache key from
 * PolicyConfigCache. addPolicyConfig converts a policy's JSON text with JsonUtils and stores the
 * result, getPolicyConfig looks it up, and deletePolicyConfig drops it.
 */
package com.peldelia.gateway.core.policy;

import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.KeyAuthConfig;
import com.peldelia.gateway.util.JsonUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("KeyAuth")
public class KeyAuthPolicyConfigCache implements PolicyConfigCache {

    private final Map<String, KeyAuthConfig> KEY_AUTH_CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public KeyAuthConfig getPolicyConfig(String configCacheKey) {
        return KEY_AUTH_CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        KeyAuthConfig keyAuthConfig = JsonUtils.toObject(apiPolicy.getPolicyConfig(), KeyAuthConfig.class);
        // Adding a policy whose id is already cached replaces the earlier entry.
        this.KEY_AUTH_CONFIG_MAP.put(getConfigCacheKey(apiPolicy), keyAuthConfig);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        this.KEY_AUTH_CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        // Same string as the bean name given in the Component annotation.
        return "KeyAuth";
    }
}
