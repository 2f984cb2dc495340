/*
 * Defines every gateway error as a pair of a numeric error code and an HTTP response status, and
 * builds a GatewayRuntimeException from a constant plus message parameters. Messages come from the
 * i18n.exception.GatewayMessages resource bundle, keyed by the constant's name, and are then
 * filled in with MessageFormat. getSystemBlockExMessgae separately maps a Sentinel system block to
 * a fixed text by its limit type.
 */
package com.peldelia.gateway.core.exception;

import com.alibaba.csp.sentinel.slots.system.SystemBlockException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 网关错误码。
 */
public enum GatewayErrorCode {

    /**
     * Each constant passes (errorCode, responseCode); the 90xx codes are request security checks,
     * answered with 406 except TRACE_REQUEST_ERROR, which uses 405.
     */
    SQL_INJECTION_ERROR(9001, 406),

    COMMAND_INJECTION_ERROR(9002, 406),

    CSRF_ATTACK_ERROR(9003, 406),

    REFLECTIVE_XSS_ATTACK_ERROR(9004, 406),

    TRACE_REQUEST_ERROR(9005, 405),

    SDOS_ATTACK_ERROR(9006, 406),

    FILE_READ_SECURITY_ERROR(9007, 406),

    FILE_CATALOG_SECURITY_ERROR(9008, 406),

    FILE_UPLOAD_SECURITY_ERROR(9009, 406),

    /**
     * The 91xx codes cover gateway runtime, routing and access-control failures, each with its own
     * HTTP status.
     */
    SYSTEM_EXCEPTION(9101, 500),

    API_SERVICE_EXCEPTION(9102, 408),

    GATEWAY_PAUSED(9103, 502),

    SYSTEM_RULE_EXCEPTION(9104, 406),
    /* 达到黑名单条件 */
    BLACK_LIST_CHECK_FAILED(9105, 406),
    /* 未达条件白名单 */
    WHITE_LIST_CHECK_FAILED(9106, 406),

    INTERFACE_FORBID_ERROR(9107, 406),

    TOKEN_VALIDATE_ERROR(9108, 406),

    API_SUBSCRIBE_EXCEPTION(9109, 406),

    API_IMITING(9110, 415),

    TEMPORARY_TOKEN_VERIFICATION_FAILED(9111, 406),

    CONNECTION_REFUSED(9112,408),

    READ_TIMEOUT(9113,408),

    ROUTE_NOT_FOUND(9114, 404),

    TOKEN_AUTHORIZATION_ERROR(9115,401);

    /**
     * 获取系统熔断相关的异常提示信息。
     *
     * @param ex System Exception
     * @return Message
     */
    public static String getSystemBlockExMessgae(SystemBlockException ex) {
        // Picks the text by the exact limit type string; any unlisted type, such as a different
        // spelling or case, falls through to the English default.
        switch (ex.getLimitType()) {
            case "qps":
                return "QPS超过阈值！";
            case "thread":
                return "系统并发线程数超过阈值！";
            case "rt":
                return "系统平均响应时间超过阈值！";
            case "load":
                return "系统容量超过阈值！";
            case "cpu":
                return "系统内存使用率超过阈值！";
            default:
                return "System Blocked!";
        }
    }

    /**
     * Bundle lookup and formatting run inside the GatewayRuntimeException constructor, so the
     * message is fixed when the exception is created.
     */
    public GatewayRuntimeException runtimeException(Object... params) {
        return new GatewayRuntimeException(this, params);
    }
   /* @param cause
     Exception Stack
     */

    public GatewayRuntimeException runtimeException(Throwable cause, Object... params) {
        return new GatewayRuntimeException(this, cause, params);
    }
   /*
     * @param cause
     Exception Stack
     * @param params
     Message Template Params.
     * @return
     Gateway Exception.
     */

    public GatewayRuntimeException runtimeException(int responseCode, Throwable cause, Object... params) {
        // The responseCode argument replaces the status of this constant.
        return new GatewayRuntimeException(this, responseCode, cause, params);
    }

    /**
     * The constructor always overwrites this 500 default; each constant supplies its own pair.
     */
    private int errorCode = 500;

    private int responseCode = 500;

    private GatewayErrorCode(int errorCode, int responseCode) {
        this.errorCode = errorCode;
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        // The cast passes a null array, not an array holding one null element, so no argument
        // values are supplied to MessageFormat.
        return getMessage(Locale.getDefault(), (Object[]) null);
    }
    /* @param params
     MessageFormat
     * @return
     Message
     */

    public String getMessage(Object... params) {
        return getMessage(Locale.getDefault(), params);
    }
    /* @param locale
     i18n
     * @param params
     MessageFormat
     * @return
     Message
     */

    private String getMessage(Locale locale, Object... params) {
        // Kept as the result whenever the bundle or the key for this constant cannot be loaded.
        String message = "Gateway Internal Server Error!!!";
        if (locale == null) {
            locale = Locale.getDefault();
        }
        try {
            // Each key is the constant name, e.g. "ROUTE_NOT_FOUND", looked up for the given
            // locale with the standard ResourceBundle fallback.
            ResourceBundle bundle = ResourceBundle.getBundle("i18n.exception.GatewayMessages", locale);
            message = bundle.getString(name());
        } catch (Throwable t) {
            // Lookup failures are only printed; execution continues with the fallback text.
            t.printStackTrace();
        }
        try {
            // Fills {0}, {1} and so on from params, e.g. a template "path {0}" with "x" gives
            // "path x"; if the template cannot be parsed or formatted, the unformatted text is
            // returned.
            return new MessageFormat(message).format(params);
        } catch (Throwable e) {
            return message;
        }
    }
}
