package com.peldelia.gateway.core.resultCheck;

import org.springframework.web.server.ServerWebExchange;

/**
 * Per-exchange business check; false sends the request to the failure handling, true passes the
 * normal response through.
 */
public interface BusinessResultChecker {
    /**
     * 业务结果校验，用来判断接口是否请求成功，如果return false，请重定向到请求失败接口，如果return true，返回接口正常响应
     * @param exchange websession会话，用来获取相关请求和响应数据
     * @param httpResult 接口请求结果
     * @return 返回是否为正常结果，true为正常，false为特殊业务处理
     */
    boolean resultCheck(ServerWebExchange exchange, String httpResult);
}
