/*
 * A mutable route record: id, gateway and system codes, a state, an int order, and the route
 * definition held as JSON text.
 */
package com.peldelia.gateway.core.model;

/**
 * 路由：ruleJson 为 Spring Cloud Gateway 的 RouteDefinition JSON，只有 ENABLED 的路由生效。
 */
public class Route {

    private String id;

    private String gatewayCode;

    private String systemCode;

    /**
     * Null until set, which is neither ENABLED nor DISABLED.
     */
    private Status state;

    /**
     * A plain int, so an unset order is 0.
     */
    private int order;

    /**
     * Kept as raw text; nothing in this class parses or validates it.
     */
    private String ruleJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGatewayCode() {
        return gatewayCode;
    }

    public void setGatewayCode(String gatewayCode) {
        this.gatewayCode = gatewayCode;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public Status getState() {
        return state;
    }

    public void setState(Status state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getRuleJson() {
        return ruleJson;
    }

    public void setRuleJson(String ruleJson) {
        this.ruleJson = ruleJson;
    }

    /**
     * 路由状态。
     */
    public enum Status {
        /**
         * Two states only, so anything that is not ENABLED, null included, is not ENABLED.
         */
        ENABLED, DISABLED
    }
}
