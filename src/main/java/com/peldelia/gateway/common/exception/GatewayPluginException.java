/*
 * An unchecked exception with the same three fields as GatewayException. It extends
 * RuntimeException directly rather than GatewayException, so a catch for GatewayException does not
 * catch it.
 */
package com.peldelia.gateway.common.exception;

/**
 * 网关插件异常：错误码、HTTP状态码与错误类型。
 */
public class GatewayPluginException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private final int responseCode;

    private final String errorType;

    public GatewayPluginException(int errorCode, int responseCode, String errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.responseCode = responseCode;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
