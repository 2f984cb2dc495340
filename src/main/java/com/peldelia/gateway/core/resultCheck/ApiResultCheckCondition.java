/*
 * Holds one check: a path (JSONPath, or XPath for XML), an expected value as text, a comparison
 * name, and the operator linking it to the next condition. getCheckResult compares the value found
 * at the path with the expected one.
 */
package com.peldelia.gateway.core.resultCheck;

public class ApiResultCheckCondition {
    private String field;
    private String jsonPath;
    private String value;
    private String operator;
    private String condition;

    /**
     * An unrecognised condition name gives false, and a null name makes the string switch throw
     * NullPointerException.
     */
    public boolean getCheckResult(Object sourceValue){
        boolean result = false;
        switch (condition){
            case "eq":
                // String.equals matches only a String source, so an Integer 5 does not equal "5",
                // and a null source gives false.
                result = value.equals(sourceValue);
                break;
            case "neq":
                // A null or non-String source counts as not equal, so this gives true.
                result = !value.equals(sourceValue);
                break;
            case "contains":
                // A null source gives false for both contains and ncontains.
                if(sourceValue == null){
                    result = false;
                }else{
                    // String.valueOf compares numbers by their text, so 1234 contains "23" is
                    // true.
                    result = String.valueOf(sourceValue).contains(value);
                }
                break;
            case "ncontains":
                if(sourceValue == null){
                    result = false;
                }else{
                    result = !String.valueOf(sourceValue).contains(value);
                }
                break;
            case "lt":
                // The expected value must parse as a long, otherwise NumberFormatException. A
                // String source is parsed too, so "10" lt "20" is true. Null or other types such
                // as Double leave false.
                long ltValue = Long.parseLong(value);
                if(sourceValue instanceof String){
                    long sValue = Long.parseLong((String)sourceValue);
                    result = sValue < ltValue;
                }else if(sourceValue instanceof Integer){
                    // The Integer is unboxed and widened to long before comparing.
                    result = (Integer)sourceValue < ltValue;
                }else if (sourceValue instanceof Long){
                    result = (Long)sourceValue < ltValue;
                }
                break;
            case "lte":
                // Same parsing and type handling as lt, but inclusive.
                long lteValue = Long.parseLong(value);
                if(sourceValue instanceof String){
                    long sValue = Long.parseLong((String)sourceValue);
                    result = sValue <= lteValue;
                }else if(sourceValue instanceof Integer){
                    result = (Integer)sourceValue <= lteValue;
                }else if (sourceValue instanceof Long){
                    result = (Long)sourceValue <= lteValue;
                }
                break;
            case "gt":
                // Same parsing and type handling as lt, with the comparison reversed.
                long gtValue = Long.parseLong(value);
                if(sourceValue instanceof String){
                    long sValue = Long.parseLong((String)sourceValue);
                    result = sValue > gtValue;
                }else if(sourceValue instanceof Integer){
                    result = (Integer)sourceValue > gtValue;
                }else if (sourceValue instanceof Long){
                    result = (Long)sourceValue > gtValue;
                }
                break;
            case "gte":
                // Same parsing and type handling as gt, but inclusive.
                long gteValue = Long.parseLong(value);
                if(sourceValue instanceof String){
                    long sValue = Long.parseLong((String)sourceValue);
                    result = sValue >= gteValue;
                }else if(sourceValue instanceof Integer){
                    result = (Integer)sourceValue >= gteValue;
                }else if (sourceValue instanceof Long){
                    result = (Long)sourceValue >= gteValue;
                }
                break;
        }

        return result;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
