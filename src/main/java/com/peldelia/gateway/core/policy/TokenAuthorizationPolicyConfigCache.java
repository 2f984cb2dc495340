/*
 * Keeps token-authorization settings in a concurrent map keyed by the policy-id cache key.
 * addPolicyConfig binds the policy's JSON text to TokenAuthorizationConfig with fastjson,
 * getPolicyConfig reads it back, and deletePolicyConfig removes it.
 */
package com.peldelia.gateway.core.policy;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.TokenAuthorizationConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("TokenAuthorization")
public class TokenAuthorizationPolicyConfigCache implements PolicyConfigCache {

    private final Map<String, TokenAuthorizationConfig> TOKEN_AUTHORIZATION_CONFIG_MAP = new ConcurrentHashMap<>();

    @Override
    public TokenAuthorizationConfig getPolicyConfig(String configCacheKey) {
        return TOKEN_AUTHORIZATION_CONFIG_MAP.get(configCacheKey);
    }

    @Override
    public void addPolicyConfig(ApiPolicy apiPolicy) {
        TokenAuthorizationConfig tokenAuthorizationConfig = JSONObject.parseObject(apiPolicy.getPolicyConfig(), TokenAuthorizationConfig.class);
        TOKEN_AUTHORIZATION_CONFIG_MAP.put(getConfigCacheKey(apiPolicy), tokenAuthorizationConfig);
    }

    @Override
    public void deletePolicyConfig(String configCacheKey) {
        // Takes the already-built cache key rather than the policy, so callers must derive it with
        // getConfigCacheKey; removing an absent key does nothing.
        TOKEN_AUTHORIZATION_CONFIG_MAP.remove(configCacheKey);
    }

    @Override
    public String getPolicyType() {
        return "TokenAuthorization";
    }
}
