/*
 * Buffers each request body before the rest of the chain runs, so later filters can read it more
 * than once. ServerWebExchangeUtils.cacheRequestBody stores the body in an exchange attribute and
 * hands back a request that replays it, and the exchange is rebuilt around that request before the
 * chain continues.
 */
package com.peldelia.gateway.core.filter.global;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class CacheRequestGlobalFilter implements Ordered, GatewayFilter, GlobalFilter {
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return ServerWebExchangeUtils.cacheRequestBody(exchange, (serverHttpRequest) -> chain.filter(exchange.mutate().request(serverHttpRequest).build()));
    }

    @Override
    public int getOrder() {
        // One step after the highest precedence, so the body is already cached when filters with
        // larger order values read it.
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }
}
