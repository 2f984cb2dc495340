/*
 * Each constant pairs a code string with a display text, and codes are unique only within one
 * group. For example, "1" belongs to STATUS_OPEN, BUSINESS_EXCEPTION and METHOD_GET alike, so a
 * lookup by code alone must know the group first.
 */
package com.peldelia.gateway.common;

/**
 * 网关状态码：开关状态、黑白名单类型、端口类型、证书类型、异常类型及路由请求方式。
 */
public enum GatewayStatus {

    STATUS_OPEN("1", "开启"),

    STATUS_CLOSE("0", "关闭"),

    /* 黑白名单类型 */
    WHITE_LIST("WHITE", "白名单"),

    BLACK_LIST("BLACK", "黑名单"),

    /* 端口类型 */
    HTTPS_PORT("HTTPS", "HTTPS端口"),

    /* 证书类型 */
    HUAWEI_BISHENG("BISHENG", "华为毕昇"),

    GUOMI_LABORATORY("GUOMI", "国密实验室"),

    /* 异常类型 */
    BUSINESS_EXCEPTION("1", "业务异常"),

    /* 路由请求方式 */
    METHOD_GET("1", "GET"),

    /**
     * Route methods are numbered "1" to "4" in the order GET, POST, PUT, DELETE.
     */
    METHOD_POST("2", "POST"),

    METHOD_PUT("3", "PUT"),

    METHOD_DELETE("4", "DELETE");

    private final String code;

    private final String message;

    GatewayStatus(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
