/*
 * Builds a GatewayException from a GatewayErrorCode: the code's number, HTTP status, constant name
 * and localized message formatted with the given parameters. Constructors chain toward the
 * three-argument form, and a fourth form lets the caller replace the HTTP status.
 */
package com.peldelia.gateway.core.exception;

import com.peldelia.gateway.common.exception.GatewayException;

/**
 * 网关错误提示类。
 */
public class GatewayRuntimeException extends GatewayException {

    private static final long serialVersionUID = -6090706510149052248L;

    public GatewayRuntimeException(GatewayErrorCode errorCode) {
        // Casting to Object[] makes the varargs array itself null instead of a one-element array
        // holding null.
        this(errorCode, (Object[]) null);
    }
   /* @param errorCode
     Gateway Error Code.
     * @param params
     MessageFormat Param.
     */

    public GatewayRuntimeException(GatewayErrorCode errorCode, Object... params) {
        this(errorCode, null, params);
    }

    public GatewayRuntimeException(GatewayErrorCode errorCode, Throwable cause, Object... params) {
        // Message text is resolved and formatted here by GatewayErrorCode.getMessage(params).
        super(errorCode.getErrorCode(), errorCode.getResponseCode(), errorCode.name(), errorCode.getMessage(params), cause);
    }

    public GatewayRuntimeException(GatewayErrorCode errorCode, int responseCode, Throwable cause, Object... params) {
        // Identical to the previous constructor except that responseCode is sent instead of
        // errorCode.getResponseCode(); error number and message still come from the constant.
        super(errorCode.getErrorCode(), responseCode, errorCode.name(), errorCode.getMessage(params), cause);
    }
}
