/*
 * A mutable bean for an error body returned by a backend service: a numeric status, error text,
 * message and request path.
 */
package com.peldelia.gateway.core.model;

/**
 * 后端服务返回的错误信息。
 */
public class ApiServerError {

    /**
     * A plain int, so it stays 0 when it was never set.
     */
    private int status;

    private String error;

    private String message;

    private String path;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
