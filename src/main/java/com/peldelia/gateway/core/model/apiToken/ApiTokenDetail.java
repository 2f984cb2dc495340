/*
 * Extends TokenDetail with one string field, headerValues, which has a plain getter and setter.
 */
package com.peldelia.gateway.core.model.apiToken;

public class ApiTokenDetail extends TokenDetail {

    String headerValues;

    public String getHeaderValues() {
        return headerValues;
    }

    public void setHeaderValues(String headerValues) {
        this.headerValues = headerValues;
    }
}
