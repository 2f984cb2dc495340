/*
 * A mutable gateway error bean that also records which host produced the error. removeHost builds
 * the client-facing nested form.
 */
package com.peldelia.gateway.core.model;

/**
 * 网关错误信息：status 为返回的HTTP状态码，errorCode 为网关错误码。
 */
public class ApiErrorObject {

    /**
     * Plain ints, so status and errorCode read 0 until set.
     */
    private int status;

    private int errorCode;

    private String errorType;

    private String message;

    /**
     * This field is left out of removeHost's copy, so only the ApiErrorObject form carries it.
     */
    private String gatewayHost;

    /**
     * The error as the client sees it: the same fields without the gateway host.
     */
    public static NewError removeHost(ApiErrorObject error) {
        // A new object on each call, so changing it leaves the source error untouched.
        NewError newError = new NewError();
        // Copying goes through getters and setters field by field, so a field added to both
        // classes must also be added here or it stays at its default.
        newError.setStatus(error.getStatus());
        newError.setErrorCode(error.getErrorCode());
        newError.setErrorType(error.getErrorType());
        newError.setMessage(error.getMessage());
        return newError;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    /**
     * 返回给客户端的错误信息。
     */
    public static class NewError {

        private int status;

        private int errorCode;

        private String errorType;

        private String message;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorType() {
            return errorType;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
