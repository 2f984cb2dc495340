/*
 * Turns a GatewayPluginErrorCode and optional cause and message parameters into a
 * GatewayPluginException. All constructors chain down to the last one, which hands the code's
 * numbers, name and formatted message to the superclass.
 */
package com.peldelia.gateway.core.exception;

import com.peldelia.gateway.common.exception.GatewayPluginException;

/**
 * 网关错误提示类。
 */
public class GatewayPluginRuntimeException extends GatewayPluginException {

    private static final long serialVersionUID = -6090706510149052248L;

    public GatewayPluginRuntimeException(GatewayPluginErrorCode errorCode) {
        // Casting to Object[] makes the varargs array itself null instead of a one-element array
        // holding null.
        this(errorCode, (Object[]) null);
    }
   /* @param errorCode
     Gateway Error Code.
     * @param params
     MessageFormat Param.
     */

    public GatewayPluginRuntimeException(GatewayPluginErrorCode errorCode, Object... params) {
        this(errorCode, null, params);
    }

    public GatewayPluginRuntimeException(GatewayPluginErrorCode errorCode, Throwable cause, Object... params) {
        // The superclass receives the error code, the HTTP status, the constant name and the
        // message formatted from params, in that order.
        super(errorCode.getErrorCode(), errorCode.getResponseCode(), errorCode.name(), errorCode.getMessage(params), cause);
    }
}
