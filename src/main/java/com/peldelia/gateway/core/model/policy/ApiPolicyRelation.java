/*
 * Binds a policy id and type to its scope, with routeId, operationCode, clientId and systemCode as
 * the candidate scope fields.
 */
package com.peldelia.gateway.core.model.policy;

/**
 * 策略与其生效范围的关系：effectLevel 1 路由，2 接口，3 消费方+接口，其他为系统。
 */
public class ApiPolicyRelation {

    private String policyId;

    /**
     * Free text, not an enum, so policy types are not limited to a fixed set here.
     */
    private String policyType;

    /**
     * Held as a string, so levels must be compared as text: "3" matches, but " 3" or "03" does
     * not. Any other value falls to the system level.
     */
    private String effectLevel;

    /**
     * Each scope field is a String that stays null until set, so a relation can fill only the
     * fields its level uses.
     */
    private String routeId;

    private String operationCode;

    private String clientId;

    private String systemCode;

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getEffectLevel() {
        return effectLevel;
    }

    public void setEffectLevel(String effectLevel) {
        this.effectLevel = effectLevel;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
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

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
}
