/*
 * Holds one exception-code matching rule as three strings: its own id, the id of the
 * exception-code entry it belongs to, and the rule text itself.
 */
package com.peldelia.gateway.core.model.exDict;

/**
 * API异常码匹配规则
 */
public class ApiExceptionRule {
    /**
     * ID
     */
    private String id;

    /**
     * 异常码ID
     */
    private String exDictId;

    /**
     * 异常码约束规则
     */
    private String exRule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExDictId() {
        return exDictId;
    }

    public void setExDictId(String exDictId) {
        this.exDictId = exDictId;
    }

    public String getExRule() {
        return exRule;
    }

    public void setExRule(String exRule) {
        this.exRule = exRule;
    }

}
