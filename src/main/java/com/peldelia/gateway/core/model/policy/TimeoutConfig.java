/*
 * Holds the two timeouts of one timeout policy.
 */
package com.peldelia.gateway.core.model.policy;

/**
 * 超时策略配置：连接超时(毫秒)与响应超时(毫秒)。
 */
public class TimeoutConfig {

    /**
     * Boxed types, so a timeout that was never set stays null rather than 0.
     */
    private Integer connectTimeout;

    private Long responseTimeout;

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Long getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(Long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }
}
