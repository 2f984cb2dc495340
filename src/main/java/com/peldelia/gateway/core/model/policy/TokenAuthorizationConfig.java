/*
 * Holds where the token is carried and the key it is found under, both as plain strings filled
 * from a policy's JSON configuration.
 */
package com.peldelia.gateway.core.model.policy;

public class TokenAuthorizationConfig {

    /**
     * key的位置
     */
    private String tokenPosition;

    /**
     * Token键
     */
    private String tokenKey;

    public String getTokenPosition() {
        return tokenPosition;
    }

    public void setTokenPosition(String tokenPosition) {
        this.tokenPosition = tokenPosition;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }
}
