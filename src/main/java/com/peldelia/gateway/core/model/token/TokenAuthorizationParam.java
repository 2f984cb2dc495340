/*
 * Two string fields, appKey and appSecret, each null until its setter runs.
 */
package com.peldelia.gateway.core.model.token;

/**
 * 获取token的凭证。
 */
public class TokenAuthorizationParam {

    private String appKey;

    private String appSecret;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
