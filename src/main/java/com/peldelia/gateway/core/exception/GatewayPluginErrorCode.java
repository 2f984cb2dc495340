/*
 * Each constant pairs a plugin error number with an HTTP status: 9201 with 429, and 9202 with 503.
 * runtimeException hands the constant and its params to GatewayPluginRuntimeException.
 */
package com.peldelia.gateway.core.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 网关插件错误码。
 */
public enum GatewayPluginErrorCode {

    FLOW_RULE_PLUGIN_EXCEPTION(9201, 429),

    DEGRADE_PLUGIN_EXCEPTION(9202, 503);

    private final int errorCode;

    private final int responseCode;

    GatewayPluginErrorCode(int errorCode, int responseCode) {
        this.errorCode = errorCode;
        this.responseCode = responseCode;
    }

    public GatewayPluginRuntimeException runtimeException(Object... params) {
        return new GatewayPluginRuntimeException(this, params);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The text is read from the gateway message bundle by the constant's name and formatted with
     * the params.
     */
    public String getMessage(Object... params) {
        // A missing bundle or a missing key makes this throw MissingResourceException instead of
        // returning a default.
        String message = ResourceBundle.getBundle("i18n.exception.GatewayMessages", Locale.getDefault()).getString(name());
        // Placeholders such as {0} take params in order; a text "limit {0}" with param 5 yields
        // "limit 5".
        return new MessageFormat(message).format(params);
    }
}
