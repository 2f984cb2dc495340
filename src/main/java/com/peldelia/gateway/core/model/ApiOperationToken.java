/*
 * A mutable bean that ties a token string to a consumer app code and an expiry Date. It does not
 * check expiry itself.
 */
package com.peldelia.gateway.core.model;

import java.util.Date;

/**
 * 接口的OnlineToken及其消费方。
 */
public class ApiOperationToken {

    private String token;

    private String consumerAppCode;

    /**
     * The getter returns the stored Date reference, so mutating the returned object changes this
     * bean.
     */
    private Date expireTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getConsumerAppCode() {
        return consumerAppCode;
    }

    public void setConsumerAppCode(String consumerAppCode) {
        this.consumerAppCode = consumerAppCode;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }
}
