/*
 * Pairs a token string with the app key and client it belongs to and with its expiry, which means
 * nothing without timeUnit.
 */
package com.peldelia.gateway.core.model.token;

/**
 * 已发放的token：clientId 为凭证所属系统的应用编码，expireTime 以 timeUnit 为单位。
 */
public class TokenModel {

    private String appKey;

    private String clientId;

    private String token;

    /**
     * Boxed, so null when no expiry was given; its unit lives in timeUnit.
     */
    private Long expireTime;

    /**
     * Unit name as plain text, not a TimeUnit enum, so any spelling is kept as it stands.
     */
    private String timeUnit;

    /**
     * Leaves every field null for callers that fill it through setters.
     */
    public TokenModel() {
    }

    public TokenModel(String appKey, String clientId, String token, Long expireTime, String timeUnit) {
        this.appKey = appKey;
        this.clientId = clientId;
        this.token = token;
        this.expireTime = expireTime;
        this.timeUnit = timeUnit;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }
}
