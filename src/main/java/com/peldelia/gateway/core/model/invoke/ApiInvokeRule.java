/*
 * Pairs a rule id with its RuleInfoModel details, both set through plain setters.
 */
package com.peldelia.gateway.core.model.invoke;

/**
 * 接口调用规则。
 */
public class ApiInvokeRule {

    private String id;

    /**
     * Null until set.
     */
    private RuleInfoModel ruleInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RuleInfoModel getRuleInfo() {
        return ruleInfo;
    }

    public void setRuleInfo(RuleInfoModel ruleInfo) {
        this.ruleInfo = ruleInfo;
    }
}
