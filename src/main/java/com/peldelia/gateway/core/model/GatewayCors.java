/*
 * A mutable CORS setting for one path. It holds lists of allowed origins, methods and headers, the
 * exposed headers, a credentials flag and a max age.
 */
package com.peldelia.gateway.core.model;

import java.util.List;

/**
 * 网关跨域配置：credentials 为 "1" 时允许携带凭证。
 */
public class GatewayCors {

    private String path;

    /**
     * Every list is null until set, and each getter returns the stored list itself, so a caller's
     * changes reach this object.
     */
    private List<String> origin;

    private List<String> method;

    private List<String> header;

    private List<String> exposeHeader;

    /**
     * Kept as a String code rather than a boolean, so it must be compared as text.
     */
    private String credentials;

    /**
     * Also held as text rather than a number.
     */
    private String maxAge;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getOrigin() {
        return origin;
    }

    public void setOrigin(List<String> origin) {
        this.origin = origin;
    }

    public List<String> getMethod() {
        return method;
    }

    public void setMethod(List<String> method) {
        this.method = method;
    }

    public List<String> getHeader() {
        return header;
    }

    public void setHeader(List<String> header) {
        this.header = header;
    }

    public List<String> getExposeHeader() {
        return exposeHeader;
    }

    public void setExposeHeader(List<String> exposeHeader) {
        this.exposeHeader = exposeHeader;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public String getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }
}
