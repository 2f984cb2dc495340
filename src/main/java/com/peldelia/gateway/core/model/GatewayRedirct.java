/*
 * Pairs a redirect URL with an error code, both plain strings with chaining setters and a toString
 * that quotes each value.
 */
package com.peldelia.gateway.core.model;

public class GatewayRedirct {

    private String url;

    private String errorCode;

    public GatewayRedirct() {
    }

    /**
     * Takes url first and then errorCode; both are strings, so swapping them still compiles.
     */
    public GatewayRedirct(String url, String errorCode) {
        this.url = url;
        this.errorCode = errorCode;
    }

    public String getUrl() {
        return url;
    }

    public GatewayRedirct setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public GatewayRedirct setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @Override
    public String toString() {
        return "GatewayRedirct{" +
                "url='" + url + '\'' +
                ", errorCode='" + errorCode + '\'' +
                '}';
    }
}
