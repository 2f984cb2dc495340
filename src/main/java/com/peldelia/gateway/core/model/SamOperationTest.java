/*
 * A token tied to one operation code and one client id, with an expiry Date, as a plain mutable
 * bean.
 */
package com.peldelia.gateway.core.model;

import java.util.Date;

/**
 * 临时测试token。
 */
public class SamOperationTest {

    private String token;

    private String operationCode;

    private String clientId;

    /**
     * The getter returns the stored Date itself, so a caller that mutates it changes this record.
     */
    private Date expireTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }
}
