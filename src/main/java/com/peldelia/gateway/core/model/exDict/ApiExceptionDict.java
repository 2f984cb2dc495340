/*
 * An exception code with an in-use flag and its list of ApiExceptionRule entries.
 */
package com.peldelia.gateway.core.model.exDict;

import java.util.List;

/**
 * 异常字典：isInUse 为1时启用，exceptionRules 为匹配规则。
 */
public class ApiExceptionDict {

    private String exCode;

    /**
     * An Integer, so it can be null as well as 1 or another value; unboxing a null to int throws
     * NullPointerException.
     */
    private Integer isInUse;

    /**
     * Null until set; the getter returns the stored list itself.
     */
    private List<ApiExceptionRule> exceptionRules;

    public String getExCode() {
        return exCode;
    }

    public void setExCode(String exCode) {
        this.exCode = exCode;
    }

    public Integer getIsInUse() {
        return isInUse;
    }

    public void setIsInUse(Integer isInUse) {
        this.isInUse = isInUse;
    }

    public List<ApiExceptionRule> getExceptionRules() {
        return exceptionRules;
    }

    public void setExceptionRules(List<ApiExceptionRule> exceptionRules) {
        this.exceptionRules = exceptionRules;
    }
}
