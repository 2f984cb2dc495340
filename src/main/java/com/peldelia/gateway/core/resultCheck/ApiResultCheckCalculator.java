/*
 * Folds an ordered list of conditions into one boolean over a parsed JSON or XML response.
 * calculateFirst must run first: it sets the running value and keeps that condition's operator.
 * Each calculate call then joins the next condition using the previous condition's operator and
 * stores the new one. Conditions are combined strictly left to right with no precedence, and
 * getResult inverts the final value.
 */
package com.peldelia.gateway.core.resultCheck;

import com.alibaba.fastjson.JSON;
import com.peldelia.gateway.util.XmlJsonUtil;

import org.dom4j.Document;

public class ApiResultCheckCalculator {
    private Object source;
    private boolean isJson;
    private boolean value;
    private String operator;

    public ApiResultCheckCalculator(Object source, boolean isJson){
        this.source = source;
        this.isJson = isJson;
    }

    public void calculateFirst(ApiResultCheckCondition condition){
        Object sourceValue;
        if(isJson){
            // Every JSON condition reads its value as text, as XPath values are; a missing path
            // gives null.
            sourceValue = XmlJsonUtil.getJsonValueByJsonPath((JSON) source, condition.getJsonPath());
        }else{
            // For XML the jsonPath field holds an XPath expression.
            sourceValue = XmlJsonUtil.getXmlValueByXpath((Document) source, condition.getJsonPath());
        }
        this.value = condition.getCheckResult(sourceValue);
        this.operator = condition.getOperator();
    }

    public void calculate(ApiResultCheckCondition otherCondition){
        Object sourceValue;
        if(isJson){
            sourceValue = XmlJsonUtil.getJsonValueByJsonPath((JSON) source, otherCondition.getJsonPath());
        }else{
            sourceValue = XmlJsonUtil.getXmlValueByXpath((Document) source, otherCondition.getJsonPath());
        }
        boolean otherValue = otherCondition.getCheckResult(sourceValue);
        this.calculate(otherValue, otherCondition.getOperator());
    }


    /**
     * "or" gives OR, and any other operator, null included, gives AND. For example, A(or), B(and),
     * C evaluates as (A || B) && C.
     */
    private void calculate(boolean otherValue, String otherOperator){
        if("or".equals(this.operator)){
            value = value || otherValue;
        }else {
            value = value && otherValue;
        }
        this.operator = otherOperator;
    }

    /**
     * True means the combined conditions were not met. If they all hold, the result is false.
     */
    public boolean getResult(){
        return !value;
    }
}
