/*
 * Holds the per-interface settings for response result checking. DefaultConditionResponseChecker
 * looks these up from a cache keyed by operation code. They cover whether checks use conditions,
 * the ordered condition list, the status and body that replace a failed response, and a custom
 * checker object.
 */
package com.peldelia.gateway.core.resultCheck;

import com.peldelia.esb.httpcomponent.client.nio.IHttpResponseChecker;

import java.util.List;

public class ApiResultCheckConfig {
    private String interfaceCode;
    private String systemCode;
    /**
     * 结果校验是否开启
     */
    private boolean enable;
    /**
     * true表示通过内置条件配置判断，false为自定义接口判断
     */
    private boolean conditionCheck;
    /**
     * 如果通过内置条件判断，则该字段存有校验条件数据
     */
    private List<ApiResultCheckCondition> checkConditions;
    /**
     * 校验失败后需要如何响应前台
     */
    private Integer responseCode;
    /**
     * A template that may contain {$...} JSONPath or {/...} XPath placeholders, filled from the
     * original response when a check fails.
     */
    private String responseBody;
    /**
     * 自定义校验类
     */
    private IHttpResponseChecker checkClass;

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isConditionCheck() {
        return conditionCheck;
    }

    public void setConditionCheck(boolean conditionCheck) {
        this.conditionCheck = conditionCheck;
    }

    /**
     * Order matters: the first condition opens the fold and later ones are joined left to right.
     * An empty list lets every response pass.
     */
    public List<ApiResultCheckCondition> getCheckConditions() {
        return checkConditions;
    }

    public void setCheckConditions(List<ApiResultCheckCondition> checkConditions) {
        this.checkConditions = checkConditions;
    }

    /**
     * Null leaves the response status as it is after a failed check.
     */
    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public IHttpResponseChecker getCheckClass() {
        return checkClass;
    }

    public void setCheckClass(IHttpResponseChecker checkClass) {
        this.checkClass = checkClass;
    }
}
