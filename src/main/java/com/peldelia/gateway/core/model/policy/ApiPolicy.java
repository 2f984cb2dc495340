/*
 * Describes one policy record: an id, a type, a group type, a name, a display text, a raw
 * configuration string and a system code. The PolicyConfigCache implementations use the id to
 * build their cache key and parse policyConfig into a typed settings object, so those two fields
 * are the ones the caches rely on.
 */
package com.peldelia.gateway.core.model.policy;

public class ApiPolicy {

    private String id;

    private String policyType;

    private String policyGroupType;

    private String policyName;

    private String policyDisplay;

    /**
     * Raw JSON text that each cache reads into its own shape; for example, the timeout cache reads
     * connect-timeout and response-timeout keys from it.
     */
    private String policyConfig;

    private String systemCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getPolicyGroupType() {
        return policyGroupType;
    }

    public void setPolicyGroupType(String policyGroupType) {
        this.policyGroupType = policyGroupType;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyDisplay() {
        return policyDisplay;
    }

    public void setPolicyDisplay(String policyDisplay) {
        this.policyDisplay = policyDisplay;
    }

    public String getPolicyConfig() {
        return policyConfig;
    }

    public void setPolicyConfig(String policyConfig) {
        this.policyConfig = policyConfig;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
}
