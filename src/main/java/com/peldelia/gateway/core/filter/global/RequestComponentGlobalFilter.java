/*
 * Records per-request trace data when gateway-wide logging is on. filter looks up the global log
 * setting in ApiGatewayCache. Logging stays on when no setting exists; otherwise it follows
 * whether the setting's status equals the open code. With logging on, the forwarded URL is stored
 * under "responsePoint" in the request's trace map, which is keyed by request id.
 * recordRequestPath then overwrites that map's "path-%s" entry with the request path. Both steps
 * share the ApiGatewayCache trace map with other filters.
 */
package com.peldelia.gateway.core.filter.global;

import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.GatewayLogSetting;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.CommUtils;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class RequestComponentGlobalFilter implements GlobalFilter, Ordered {

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    private RedisKeyGenerator keyGenerator;


    @Override
    public @NotNull Mono<Void> filter(ServerWebExchange exchange, @NotNull GatewayFilterChain chain) {
        // The key comes from RedisKeyGenerator, so this lookup only finds a setting stored under
        // that same generated key.
        GatewayLogSetting logSetting = ApiGatewayCache.getGatewayLogSettingMap().get(keyGenerator.esbGlobalLogSettingPattern());
        //是否启用网关全局日志
        boolean recordLog = true;
        if (logSetting != null) {
            recordLog = GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getStauts());
        }
        if (recordLog) {
            // 记录实际转发地址
            Object realUrl = exchange.getAttributes().get(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
            ApiGatewayCache.setTraceMap(exchange.getRequest().getId(), "responsePoint", realUrl.toString());
            return recordRequestPath(exchange, chain);
        } else {
            return chain.filter(exchange);
        }

    }

    public Mono<Void> recordRequestPath(ServerWebExchange exchange, @NotNull GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // The trace map for this request id must already hold a "path-%s" entry; if it does not,
        // endsWith throws a NullPointerException.
        String storedPath = ApiGatewayCache.getTraceMap(request.getId()).get("path-%s");

        if (storedPath.endsWith("/")) {
            storedPath = CommUtils.removeLastSlash(storedPath);
        }
        String path = request.getURI().getPath();
        if (path.endsWith("/")) {
            path = CommUtils.removeLastSlash(path);
        }
        // The key is the literal string "path-%s", and the value stored is the request URI path
        // after CommUtils.removeLastSlash has handled a trailing slash.
        ApiGatewayCache.getTraceMap(request.getId()).put("path-%s", path);
        return chain.filter(exchange);
    }


    @Override
    public int getOrder() {
        // Lowest precedence runs this filter after every global filter that has a smaller order
        // value.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
