/*
 * Resolves the gateway route for each request, first rewriting short "/AG.<code>" paths into long
 * paths stored in a Redis hash, then letting the Spring Cloud Gateway superclass match routes. For
 * a matched route the superclass calls validateRoute, which rejects requests in order when the
 * gateway is paused, when the concurrency limiter refuses and when a cached black or white list
 * rejects the caller's IP or host name. A per-request trace map in ApiGatewayCache, keyed by
 * request id, is created in lookupRoute and filled by shortUrl. The static pause flag is shared by
 * all instances and threads.
 */
package com.peldelia.gateway.core.filter;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.config.ImprimaturConcurrencyNumberValidator;
import com.peldelia.gateway.config.RequestLimiter;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.config.GatewayConfiguration;
import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.model.BlackWhiteList;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.FindShortUrlUtils;
import com.peldelia.gateway.util.HttpUtils;
import com.peldelia.gateway.util.IpUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.config.GlobalCorsProperties;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 请求的Mapping，寻找完全匹配的路由。
 */
@Primary
@Component
public class PredicateHandlerMapping extends RoutePredicateHandlerMapping {

    private static final Logger log = LoggerFactory.getLogger(PredicateHandlerMapping.class);

    /**
     * 白名单地址最大数限制
     */
    private int maxSize = 5;

    /**
     * 是否暂停服务。
     */
    private static volatile boolean pause = false;

    /**
     * Matches "/AG." followed by exactly eight letters or digits, e.g. "/AG.ab12CD34/"; find()
     * accepts it anywhere in the path.
     */
    private final String REGEX_URL = "/AG\\.[A-Za-z0-9]{8}/?";

    /**
     * Matches one placeholder of letters or digits in braces, e.g. "{id}".
     */
    private final String PATH_VALUE = "\\{[A-Za-z0-9]+\\}";

    @Autowired
    private GatewayConfiguration configuration;

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    FindShortUrlUtils findShortUrlUtils;
    @Autowired
    private RequestLimiter requestLimiter;

    @SuppressWarnings({"SpringJavaAutowiredFieldsWarningInspection", "SpringJavaInjectionPointsAutowiringInspection"})
    public PredicateHandlerMapping(FilteringWebHandler webHandler, RouteLocator routeLocator, GlobalCorsProperties globalCorsProperties, Environment environment) {
        super(webHandler, routeLocator, globalCorsProperties, environment);
    }
    /*流控限制*/
    public void limitedRequest(ServerHttpResponse response){
        // A refusal sets status 406 on the response and then throws API_IMITING.
        if(!requestLimiter.isAllowed()){
            response.setStatusCode(HttpStatus.NOT_ACCEPTABLE);
            throw GatewayErrorCode.API_IMITING.runtimeException();
        }
    }
    /**
     * 路由验证:1、黑白名单确认 2、网关暂停服务确认
     *
     * @param route    Route Instance
     * @param exchange ServerWebExchange
     */
    @Override
    protected void validateRoute(Route route, ServerWebExchange exchange) {
        // clear context.
        RouteContext.clearContext();
        if (pause) {
            // API 接口暂停
            throw GatewayErrorCode.GATEWAY_PAUSED.runtimeException();
        }
        // The limiter is applied only when isPERM() is true and the "concurrency" property is any
        // value other than "unlimited".
        if (ImprimaturConcurrencyNumberValidator.isPERM()) {
            String value = ImprimaturMgr.getImprimaturPropertyValue("concurrency");
            if (!value.equals("unlimited")) {
                limitedRequest(exchange.getResponse());
            }
        }
        // When route validation is switched off, the black/white list check is skipped; the pause
        // and limiter checks above still apply.
        if (!configuration.isRouteValidate()) {
            log.info("Route validate is disabled, return ok.");
            return;
        }
        // No cached list for this gateway key means no address check at all.
        BlackWhiteList blackWhiteList = ApiGatewayCache.getGatewayValveAclMap().get(keyGenerator.gatewayValveAclPattern());
        if (null != blackWhiteList) {
            ServerHttpRequest request = exchange.getRequest();
            ServerHttpResponse response = exchange.getResponse();
            String requestIp = HttpUtils.getIpAddress(request);
            String hosts = blackWhiteList.getHosts();
            String ips = blackWhiteList.getIps();
            String kind = blackWhiteList.getKind();
            List<String> ipList = null;
            InetSocketAddress remoteAddress = request.getRemoteAddress();
            // Hosts are matched against the caller's host name, resolved from its address, not
            // against the Host header the caller chooses.
            String dns = StringUtils.isEmpty(hosts) || remoteAddress == null ? null : remoteAddress.getAddress().getHostName();
            // A comma-separated value is split into several addresses; otherwise the list has one
            // entry, which is null when no IPs are set.
            if (ips != null && ips.contains(",")) {
                ipList = IpUtils.splitAddresses(ips);
            } else {
                ipList = Collections.singletonList(ips);
            }
            /* kind WHITE 白名单，BLACK 黑名单 */
            if (kind.equals(GatewayStatus.WHITE_LIST.getCode())) {
                // On a whitelist, a request passes if either its IP or its host name matches.
                if (!IpUtils.isvalidip(ipList, requestIp) && !IpUtils.isValidDns(hosts, dns)) {
                    // Neither the IP nor the host name is listed, so the whitelist rejects with
                    // 406.
                    response.setStatusCode(HttpStatus.NOT_ACCEPTABLE);
                    throw GatewayErrorCode.WHITE_LIST_CHECK_FAILED.runtimeException();
                }
            } else if ((IpUtils.isvalidip(ipList, requestIp) || IpUtils.isValidDns(hosts, dns))) {
                response.setStatusCode(HttpStatus.NOT_ACCEPTABLE);
                throw GatewayErrorCode.BLACK_LIST_CHECK_FAILED.runtimeException();
            }
        }
    }

    @Override
    protected Mono<Route> lookupRoute(ServerWebExchange exchange) {
        // Must run before shortUrl, which writes "urlCode" and "longUrl" into the trace map for
        // this request id.
        ApiGatewayCache.createRequestTraceMap(exchange.getRequest().getId());
        exchange = shortUrl(exchange);
        return super.lookupRoute(exchange);
    }

    /**
     * Affects every request on every thread from the next validateRoute call on.
     */
    public static void setPause(boolean pause) {
        PredicateHandlerMapping.pause = pause;
    }

    public static boolean getPause() {
        return pause;
    }


    /**
     * 将短URL替换成长URL
     * @param exchange
     * @return
     */
    public ServerWebExchange shortUrl(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String path = request.getURI().getPath();
        //短路径的命中规则
        Pattern p = Pattern.compile(REGEX_URL);
        //匹配路径
        Matcher matcher = p.matcher(path);
        // Paths without a short code are passed on unchanged.
        if (matcher.find()) {
            //以/分割url
            String[] arrayShortPath = path.split("/");
            //code
            String urlCode = "";
            //根据AG.来区分code和值
            boolean arriveValue = false;
            List<String> pathValues = new ArrayList<>();
            for (String s : arrayShortPath) {
                if (s.contains("AG.")) {
                    urlCode = s.replaceFirst("AG.", "");
                    arriveValue = true;
                } else if (arriveValue) {
                    pathValues.add(s);
                }
            }
            ApiGatewayCache.getTraceMap(request.getId()).put("urlCode",urlCode);
            // The code is looked up as a field of one Redis hash; a missing or empty entry fails
            // the request with SYSTEM_EXCEPTION.
            String longUrl = (String) stringRedisTemplate.opsForHash().get("esb:interface:short:path:mapping", urlCode);
            if (StringUtils.isEmpty(longUrl)) {
                throw GatewayErrorCode.SYSTEM_EXCEPTION.runtimeException("找不到匹配的路径");
            }
            // Surplus values find no placeholder and change nothing; missing values leave their
            // placeholders in the path.
            for (String pathValue : pathValues) {
                // Each value replaces the leftmost remaining placeholder; for example
                // "/a/{id}/{x}" with values 7 and 9 becomes "/a/7/9". A value is inserted literally.
                longUrl = longUrl.replaceFirst(PATH_VALUE, Matcher.quoteReplacement(pathValue));
            }
            ApiGatewayCache.getTraceMap(request.getId()).put("longUrl",longUrl);
            // Only the path is replaced; the rewritten exchange is what the superclass uses to
            // match routes.
            request = request.mutate().path(longUrl).build();
            exchange = exchange.mutate().request(request).build();
        }else{
            // A path without a short code leaves no "urlCode" entry in the trace map.
            ApiGatewayCache.getTraceMap(request.getId()).remove("urlCode");
        }
        return exchange;
    }
}
