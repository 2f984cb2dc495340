/*
 * Applies CORS rules to every request as a WebFilter, using one configuration read from
 * ApiGatewayCache under the key from RedisKeyGenerator. The configuration is only read when
 * refresh() runs; until then the source built by the constructor is used, and after the default
 * constructor it has no registered mapping. filter() asks the processor to check the request and
 * add CORS headers, then stops rejected and preflight requests and passes everything else down the
 * chain.
 */
package com.peldelia.gateway.core.filter;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.GatewayCors;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.CorsProcessor;
import org.springframework.web.cors.reactive.CorsUtils;
import org.springframework.web.cors.reactive.DefaultCorsProcessor;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 处理 跨域 请求的 CorsFilter
 */
@Primary
@Component
public class GatewayCorsFilter implements WebFilter {

    /**
     * Replaced as a whole by refresh(); filter reads whatever source is current at the time.
     */
    private CorsConfigurationSource configSource;

    private CorsProcessor processor;

    /**
     * Field-injected, so it is null inside constructors; only refresh() uses it.
     */
    @Autowired
    private RedisKeyGenerator keyGenerator;

    /**
     * Starts with an empty URL source, so no configuration is found for any request until
     * refresh() runs.
     */
    public GatewayCorsFilter() {
        this.configSource = new UrlBasedCorsConfigurationSource();
        this.processor = new DefaultCorsProcessor();
    }

    public GatewayCorsFilter(CorsConfigurationSource configSource) {
        this(configSource, new DefaultCorsProcessor());
    }

    public GatewayCorsFilter(CorsConfigurationSource configSource, CorsProcessor processor) {
        Assert.notNull(configSource, "CorsConfigurationSource must not be null");
        Assert.notNull(processor, "CorsProcessor must not be null");
        this.configSource = configSource;
        this.processor = processor;
    }

    /**
     * 从全局变量中读取 CORS 配置。
     *
     * @return CorsConfigurationSource
     */
    private UrlBasedCorsConfigurationSource getConfigSource() {
        // With no cached entry, an empty source is returned, which leaves requests without a CORS
        // configuration.
        GatewayCors gatewayCors = ApiGatewayCache.getGatewayCorsMap().get(keyGenerator.gatewayCorsPattern());
        if (gatewayCors == null) {
            return new UrlBasedCorsConfigurationSource();
        }
        UrlBasedCorsConfigurationSource configSource = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();
        // Origin patterns, not exact origins, so wildcard forms are accepted alongside
        // credentials.
        config.setAllowedOriginPatterns(gatewayCors.getOrigin());
        // Only the string "1" enables credentials; any other value, including null, disables them.
        config.setAllowCredentials("1".equals(gatewayCors.getCredentials()));
        config.setAllowedMethods(gatewayCors.getMethod());
        config.setAllowedHeaders(gatewayCors.getHeader());
        config.setExposedHeaders(gatewayCors.getExposeHeader());
        String maxAge = gatewayCors.getMaxAge();
        if (maxAge != null) {
            // Parsed as seconds; a non-numeric value throws NumberFormatException out of refresh()
            // and leaves the previous source in place.
            config.setMaxAge(Long.parseLong(maxAge));
        }
        // Only the single path pattern of the cached entry is registered, so requests outside it
        // get no configuration.
        configSource.registerCorsConfiguration(gatewayCors.getPath(), config);
        return configSource;
    }

    public void refresh() {
        // Both fields are reassigned, so a later refresh() call picks up a changed cache entry.
        this.configSource = getConfigSource();
        this.processor = new DefaultCorsProcessor();
    }

    @NotNull
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // Finds the configuration whose registered path pattern matches the request path.
        CorsConfiguration corsConfiguration = this.configSource.getCorsConfiguration(exchange);
        boolean isValid = this.processor.process(corsConfiguration, exchange);
        // On rejection the processor has already written the rejection to the response; a valid
        // preflight only needs the CORS headers it added, so both end here without reaching the
        // route.
        if (!isValid || CorsUtils.isPreFlightRequest(request)) {
            return Mono.empty();
        }
        return chain.filter(exchange);
    }
}
