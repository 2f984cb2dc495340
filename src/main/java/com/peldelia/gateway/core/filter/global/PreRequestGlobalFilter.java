/*
 * Prepares each incoming request before routing, as a Spring Cloud Gateway global filter. It
 * resolves a short URL, records per-request trace data, checks debug, access and online tokens,
 * logs the request and rejects forbidden interfaces. The steps share state through the trace map
 * that ApiGatewayCache keeps for each request id. They also share the cached maps of operation
 * codes, tokens and subscriptions, with Redis as the fallback source. The filter method fixes the
 * order: trace data is stored before the token checks and logging read it, and any check that
 * throws stops the request before the chain is called. Logging writes an access record, a
 * transport record and, when tracing is on, a node record, each gated by the log writer being
 * enabled and by the LogStorage policy or the global log setting.
 */
package com.peldelia.gateway.core.filter.global;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultMadiaInterceptorLog;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultTransportInterceptorLog;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultTransportInterceptorPloayLog;
import com.peldelia.esb.server.elasticsearch.log.writer.InterceptorLogWriterFactory;
import com.peldelia.esb.server.elasticsearch.util.Util;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.cache.PolicyConfigCacheUtil;
import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.filter.security.ApiGatewaySecurityFilter;
import com.peldelia.gateway.core.log.AccessLog;
import com.peldelia.gateway.core.model.ApiOperationToken;
import com.peldelia.gateway.core.model.GatewayInfo;
import com.peldelia.gateway.core.model.GatewayLogSetting;
import com.peldelia.gateway.core.model.GatewayServerInfoVO;
import com.peldelia.gateway.core.model.SamOperationTest;
import com.peldelia.gateway.core.model.node.NodeExtParam;
import com.peldelia.gateway.core.model.policy.LogStorageConfig;
import com.peldelia.gateway.core.model.policy.TokenAuthorizationConfig;
import com.peldelia.gateway.core.model.token.TokenModel;
import com.peldelia.gateway.core.policy.TokenAuthorizationPolicyConfigCache;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.CommUtils;
import com.peldelia.gateway.util.HttpUtils;
import com.peldelia.gateway.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 *
 * 前置过滤器
 * <p>默认Order -2147483646
 *
 */
@Component
public class PreRequestGlobalFilter implements GlobalFilter, Ordered{

	/**
	 * Port this instance listens on; getServerName compares it as a string with each registered
	 * server's port.
	 */
	@Value("${server.port}")
	private String port;

	/**
	 * Logger named after this class under the api.gateway.trace. prefix, giving it its own logger
	 * category.
	 */
	private final Logger traceLogger = LoggerFactory.getLogger("api.gateway.trace." + PreRequestGlobalFilter.class.getName());

    /**
     * Short-URL marker: AG. followed by exactly six letters or digits and an optional slash, e.g.
     * /AG.x7Kp2Q/; shortUrl searches the full URI string for it.
     */
    private final String REGEX_URL = "/AG\\.[A-Za-z0-9]{6}/?";

    /**
     * Matches a trailing dot and the non-dot characters after it, such as .json at the end of a
     * name.
     */
    private static Pattern regex = Pattern.compile("\\.[^.]+$");

	/**
	 * Supplies the cache keys for the forbidden-interface list, the global log setting and the
	 * route-set environment.
	 */
	@Autowired
	private RedisKeyGenerator keyGenerator;

	/**
	 * Redis access for operation-code mappings, access tokens and subscription keys that the local
	 * caches do not hold.
	 */
	@Autowired
	private StringRedisTemplate stringTemplate;

	/**
	 * Source of spring.application.name, recorded as the gateway code in access logs.
	 */
	@Autowired
	private Environment env;

	/**
	 * Runs the gateway security check near the end of filter, after the request has been logged.
	 */
	@Autowired
	private ApiGatewaySecurityFilter apiGatewaySecurityFilter;

	/**
	 * Policy cache from which the TokenAuthorization policy for the matched route is read.
	 */
	@Autowired
	private TokenAuthorizationPolicyConfigCache tokenAuthorizationPolicyConfigCache;

	/**
	 * 网关请求入口：缓存请求信息、校验令牌并记录访问日志
	 * @param exchange
	 * @param chain
	 * @return
	 */
	@Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		// Runs first because it may swap the request path for a long URL, and every later step
		// reads from the exchange it returns.
		exchange = shortUrl(exchange);

		ServerHttpRequest request = exchange.getRequest();

		// 请求中是否有文档
		HttpHeaders headers = exchange.getRequest().getHeaders();
		MediaType contentType = headers.getContentType();

		// The multipart flag is stored as the string true or false in the per-request trace map;
		// equalsTypeAndSubtype ignores parameters such as the boundary.
		if(contentType!=null && contentType.equalsTypeAndSubtype(MediaType.MULTIPART_FORM_DATA)){
			ApiGatewayCache.getTraceMap(request.getId()).put("MULTIPART_REQUEST",Boolean.TRUE.toString());
		}else{
			ApiGatewayCache.getTraceMap(request.getId()).put("MULTIPART_REQUEST",Boolean.FALSE.toString());
		}
		// 记录请求处理开始时间
		long systime = System.currentTimeMillis();
		// Start time in epoch milliseconds, kept as a string under process_time.
		ApiGatewayCache.getTraceMap(request.getId()).put("process_time", String.valueOf(systime));
		// 提前缓存请求体，供访问日志记录
		String bodyContent = CommUtils.getBodyContent(exchange);
		// 提前解析ClientIP
		String clientIp = stripBrackets(headers.getFirst("X-Forwarded-For"));
		// Client IP resolution order: X-Forwarded-For with surrounding brackets stripped, then
		// X-Real-IP, then the socket's remote address; if all are absent the value stays empty or
		// null.
		if (StringUtils.isEmpty(clientIp)) {
			clientIp = headers.getFirst("X-Real-IP");
			if (StringUtils.isEmpty(clientIp)) {
				InetSocketAddress remoteAddress = request.getRemoteAddress();
				if (Objects.nonNull(remoteAddress))
				clientIp = remoteAddress.getAddress().getHostAddress();
			}
		}

		String pathAttr = (String) exchange.getAttributes().get(ServerWebExchangeUtils.GATEWAY_PREDICATE_MATCHED_PATH_ATTR);
		String prefix = pathAttr.replace("/**","");
		// The key is the literal text prefix-%s, not a format string; logBody and writeRequestLog
		// read it back under the same literal.
		ApiGatewayCache.getTraceMap(request.getId()).put("prefix-%s", prefix);

        // Stored under X-Forwarded-For whichever source supplied it; the logs and the ClientId
        // fallback read this entry.
        ApiGatewayCache.getTraceMap(request.getId()).put("X-Forwarded-For", clientIp);

        // 是否携带临时令牌（调试请求）
		boolean apiTest = headers.containsKey("X-Gov-Signature");

        // 校验临时令牌
		validateTemporaryToken(request, headers,exchange);

        // 如果未开启调试，则执行订阅校验和令牌校验
        if (!apiTest) {
			// 校验访问令牌
			validateTokenAuthorization(exchange, request, headers,bodyContent);

			// 校验运行时令牌
			validateToken(exchange, request, headers,bodyContent);
		}

		// 将头信息的以下属性放入Map
		sendESBHeadersToMap(request);
		// Logging here covers accepted requests; a rejected request was already logged by the
		// validator that threw, since the throw skips this call.
		logBody(exchange, bodyContent);
		//网关安全信息校验
		apiGatewaySecurityFilter.gatewaySecurityCheck(exchange,bodyContent);
		// 增加对接口禁止访问的校验
		interfaceOnlineCheck(exchange);
		// Reached only when none of the checks above threw.
		return chain.filter(exchange);

    }

	/**
	 * 增加接口禁止访问的校验
	 * @param exchange
	 */
	private void interfaceOnlineCheck(ServerWebExchange exchange){
		String operationCode = exchange.getRequest().getHeaders().getFirst("OperationCode");
		// Forbidden list from the down map; a null list means no interface is forbidden.
		List<String> apiForbidStrList = ApiGatewayCache.getApiDownMap().get(keyGenerator.apiInterfaceForbid());
		// A missing OperationCode header becomes an empty string so the comparison below never
		// runs on null.
		if (StringUtils.isEmpty(operationCode)) {
			operationCode = "";
		}

		String path = exchange.getRequest().getURI().getPath();
		// The trailing slash is dropped so /esb/order/ and /esb/order match the same list entry.
		if(path.endsWith("/")){
			path = CommUtils.removeLastSlash(path);
		}
		// GET,POST,PUT,DELETE
		String method = exchange.getRequest().getMethod().name();
		String reqMethod = method.split("/")[0];
		if (apiForbidStrList != null) {
			for(String apiForbidStr : apiForbidStrList){
				// Entries containing # are split into fields, and only the fourth field is
				// compared with the operation code, ignoring case; e.g. a#b#c#OP1 forbids header
				// OperationCode op1. Entries without # must equal the path exactly.
				if(apiForbidStr.contains("#")){
					String[] apiForbidInfo = apiForbidStr.split("#");
					// 操作码
					if(operationCode.equalsIgnoreCase(apiForbidInfo[3])){
						throw GatewayErrorCode.INTERFACE_FORBID_ERROR.runtimeException();
					}
				}else{
					//路径
					if(path.equals(apiForbidStr)){
						throw GatewayErrorCode.INTERFACE_FORBID_ERROR.runtimeException();
					}
				}
			}
		}
	}

	/**
	 * 校验临时令牌
	 * @param request request
	 * @param headers headers
	 */
	private  void validateTemporaryToken(ServerHttpRequest request, HttpHeaders headers,ServerWebExchange exchange) {
		// Without the debug signature header nothing is validated here; the method builds a
		// request copy without the $tip_Api_Test header and returns.
		if (!headers.containsKey("X-Gov-Signature")) {
			ServerHttpRequest requestWithoutTestHeader = exchange.getRequest().mutate().headers(httpHeaders -> httpHeaders.remove("$tip_Api_Test")).build();
			exchange.mutate().request(requestWithoutTestHeader);
			return ;
		}

		String accessToken = headers.getFirst("X-Gov-Signature");
		// A present but empty header fails the same way as an unknown token; before each throw in
		// this method the trace map for the request is removed.
		if (StringUtils.isEmpty(accessToken)) {
			ApiGatewayCache.removeRequestTraceMap(request.getId());
			throw GatewayErrorCode.TEMPORARY_TOKEN_VERIFICATION_FAILED.runtimeException("凭证无效");
		}
		Map<String, SamOperationTest> temporaryTokens = ApiGatewayCache.getTemporaryTokenKeyMap();
		// Temporary tokens are looked up only in the local cache, keyed by the raw header value.
		SamOperationTest samOperationTest = temporaryTokens.get(accessToken);

		if (Objects.isNull(samOperationTest)) {
			ApiGatewayCache.removeRequestTraceMap(request.getId());
			throw GatewayErrorCode.TEMPORARY_TOKEN_VERIFICATION_FAILED.runtimeException("凭证无效");
		}
		// Expiry is strict: a token whose expire time equals the current millisecond still passes.
		if (samOperationTest.getExpireTime().getTime() < System.currentTimeMillis()) {
			ApiGatewayCache.removeRequestTraceMap(request.getId());
			throw GatewayErrorCode.TEMPORARY_TOKEN_VERIFICATION_FAILED.runtimeException("凭证已过期");
		}
		request.mutate().header("OperationCode",samOperationTest.getOperationCode());
		request.mutate().header("ClientId",samOperationTest.getClientId());
		request.mutate().header("$tip_Api_Test","1");
	}

	/**
	 * 校验访问令牌，并按路径设置OperationCode
	 *
	 * @param exchange
	 * @param request
	 * @param headers
	 * @param bodyContent void
	 */
	private void validateTokenAuthorization(ServerWebExchange exchange, ServerHttpRequest request, HttpHeaders headers,String bodyContent) {
			// 通过路径校验，更换OperationCode
		String path = request.getURI().getPath();
		// Cuts at the first ? so the key is the bare path used by the mapping maps.
		String key = path.split("\\?")[0];
		boolean flag = false;
		Object code = ApiGatewayCache.getApiCodeMappingMap().get(key);
		if (Objects.isNull(code)) {
			AntPathMatcher pathMatcher = new AntPathMatcher();
			Map<Object, Object> entries = ApiGatewayCache.getApiCodeMappingMap();
			for (Map.Entry<Object, Object> entry : entries.entrySet()) {
				if (pathMatcher.match((String) entry.getKey(), key)) {
					code = entry.getValue();
					// flag records that the code came from the local pattern scan; in this method
					// it only skips the Redis lookups.
					flag = true;
					break;
				}
			}
			if (!flag) {
				code = stringTemplate.opsForHash().get("esb:interface:prefix:code:mapping", key);
				if (Objects.isNull(code)) {
					// 按路径模式查找OperationCode
					entries = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
					for (Map.Entry<Object, Object> entry : entries.entrySet()) {
						if (pathMatcher.match((String) entry.getKey(), key)) {
							code = entry.getValue();
							break;
						}
					}
				}
				// A Redis hit reloads both local maps from the two Redis hashes, so later requests
				// for this path can resolve locally.
				if (!Objects.isNull(code)) {
					// 更新ApiCodeMappingMap
					Map<Object, Object> apiCodeMappingMap = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping");
					ApiGatewayCache.setApiCodeMappingMap(apiCodeMappingMap);
					Map<Object, Object> apiCodeMappingPathMap = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
					ApiGatewayCache.setApiCodeMappingPathMap(apiCodeMappingPathMap);
				}
			}
		}
		request.mutate().header("OperationCode",(String) code);

		// 获取Token校验策略信息
		TokenAuthorizationConfig tokenAuthorization = PolicyConfigCacheUtil.getPolicyConfig(exchange, "TokenAuthorization", tokenAuthorizationPolicyConfigCache, TokenAuthorizationConfig.class);
		// No TokenAuthorization policy for this exchange means no access-token check.
		if (Objects.isNull(tokenAuthorization))
			return;

		String tokenPosition = tokenAuthorization.getTokenPosition();
		String tokenKey = tokenAuthorization.getTokenKey();
		String token = "";
		// Any position other than header, null included, reads the token from the query string.
		if ("header".equals(tokenPosition)) {
			token = headers.getFirst(tokenKey);
		}else {
			token = request.getQueryParams().getFirst(tokenKey);
		}

		// Each rejection logs the request first, since the throw skips the logBody call in filter.
		if (StringUtils.isEmpty(token)) {
			logBody(exchange,bodyContent);
			throw GatewayErrorCode.TOKEN_AUTHORIZATION_ERROR.runtimeException("Token校验失败，原因为：'Token不存在'");
		}

		// A token is valid only while Redis holds the key TOKEN-AUTHORIZATION-<token>; its JSON
		// value carries the client id.
		String tokenInfo = stringTemplate.opsForValue().get("TOKEN-AUTHORIZATION" + "-" + token);

		if (StringUtils.isEmpty(tokenInfo)) {
			logBody(exchange,bodyContent);
			throw GatewayErrorCode.TOKEN_AUTHORIZATION_ERROR.runtimeException("Token校验失败，原因为：'Token无效'");
		}
		TokenModel tokenModel = JsonUtils.toObject(tokenInfo, TokenModel.class);
		if (tokenModel !=null) {
			String clientId = tokenModel.getClientId();
			request.mutate().header("ClientId",clientId);
		}
	}

	/**
	 * 校验Token
	 * @param headers 请求头
	 */
	private void validateToken(ServerWebExchange exchange, ServerHttpRequest request, HttpHeaders headers,String bodyContent) {
		// 验证API是否需要校验OnlineToken
		Boolean isEnabled = ApiGatewayCache.getApiStatusMap().get("gateway-token-validate-setting");
		// A missing setting skips this check entirely; a present false value still resolves the
		// operation code below.
		if (Objects.isNull(isEnabled)) {
			return;
		}

		String path = request.getURI().getPath();
		String key = path.split("\\?")[0];

		boolean flag = false;
		// Same four-step operation-code resolution as validateTokenAuthorization, but here flag
		// also decides the subscription fallback further down.
		Object code = ApiGatewayCache.getApiCodeMappingMap().get(key);
		if (Objects.isNull(code)) {
			AntPathMatcher pathMatcher = new AntPathMatcher();
			Map<Object, Object> entries = ApiGatewayCache.getApiCodeMappingMap();
			for (Map.Entry<Object, Object> entry : entries.entrySet()) {
				if (pathMatcher.match((String) entry.getKey(), key)) {
					code = entry.getValue();
					flag = true;
					break;
				}
			}
			if (!flag) {
				code = stringTemplate.opsForHash().get("esb:interface:prefix:code:mapping", key);
				if (Objects.isNull(code)) {
					// 按路径模式查找OperationCode
					entries = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
					for (Map.Entry<Object, Object> entry : entries.entrySet()) {
						if (pathMatcher.match((String) entry.getKey(), key)) {
							code = entry.getValue();
							break;
						}
					}
				}
				if (!Objects.isNull(code)) {
					// 更新ApiCodeMappingMap
					Map<Object, Object> apiCodeMappingMap = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping");
					ApiGatewayCache.setApiCodeMappingMap(apiCodeMappingMap);
					Map<Object, Object> apiCodeMappingPathMap = stringTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
					ApiGatewayCache.setApiCodeMappingPathMap(apiCodeMappingPathMap);
				}
			}
		}

		// These headers are the ones filter passed in, captured before the validators ran.
		boolean hasClientId = headers.containsKey("ClientId");
		boolean hasOperationCode = headers.containsKey("OperationCode");
		if (isEnabled) {
			String accessToken = headers.getFirst("OnlineToken");
			// Two modes: with an OnlineToken header the token must exist locally, be unexpired and
			// belong to a subscribed consumer app; without it the caller must send ClientId and
			// OperationCode headers that match a subscription.
			boolean hasKey = headers.containsKey("OnlineToken");
			Map<String, ApiOperationToken> onlineTokens = ApiGatewayCache.getApiHeaderTokenMap();
			//存在onlinetoken
			if (hasKey) {
				request.mutate().header("OperationCode", (String) code);
				// 校验OnlineToken是否为空
				if (StringUtils.isEmpty(accessToken) || StringUtils.isBlank(accessToken)) {
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken无效'");
				}
				// 查询
				ApiOperationToken token = onlineTokens.get(accessToken);
				// 令牌不存在
				if (Objects.isNull(token)) {
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken无效'");
				}
				// 验证是否过期
				if (token.getExpireTime().getTime() < System.currentTimeMillis()) {
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken已过期'");
				}
				request.mutate().header("ClientId", token.getConsumerAppCode());

				// 获取ClientId-OperatorCode相应的订阅状态
				if (token.getConsumerAppCode() == null || code == null) {
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken无效'");
				}
				// Subscription key format client-code-1, e.g. consumer APP1 and code OP9 give
				// APP1-OP9-1.
				String clientIdOperationCode = String.format("%s-%s-1", token.getConsumerAppCode(), code);
				// The local key-value map is checked first. When the code came from the local
				// pattern scan, a local miss rejects at once; otherwise Redis hasKey on the same
				// key is the second chance.
				if (!ApiGatewayCache.getKeyValueMap().containsKey(clientIdOperationCode)) {
					if (flag) {
						logBody(exchange, bodyContent);
						throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken无效'");
					} else {
						if (!stringTemplate.hasKey(clientIdOperationCode)) {
							logBody(exchange, bodyContent);
							throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken无效'");
						}
					}
				}
			} else {
				//判断是否有 clientid 和operatorcode
				if (!hasClientId || !hasOperationCode) {
					request.mutate().header("OperationCode", (String) code);
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.TOKEN_VALIDATE_ERROR.runtimeException("OnlineToken校验失败，原因为：'OnlineToken不存在'");
				}
				//直接获取clientid 和operatorcode 进行校验是否订阅过
				List<String> clientId = headers.get("ClientId");
				List<String> operationCode = headers.get("OperationCode");
				if (clientId == null || operationCode == null) {
					request.mutate().header("OperationCode", (String) code);
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.API_SUBSCRIBE_EXCEPTION.runtimeException("ClientId或OperationCode不正确");
				}
				//判断是否存在code 不一致的问题
				if (!StringUtils.equals((String) code, operationCode.get(0))) {
					request.mutate().header("OperationCode", (String) code);
					logBody(exchange, bodyContent);
					throw GatewayErrorCode.API_SUBSCRIBE_EXCEPTION.runtimeException("ClientId或OperationCode不正确");
				}
				// Only the first value of each header forms the key, e.g. APP1-OP9-1.
				String clientIdOperationCode = String.format("%s-%s-1", clientId.get(0), operationCode.get(0));
				if (!ApiGatewayCache.getKeyValueMap().containsKey(clientIdOperationCode)) {
					if (flag) {
						logBody(exchange, bodyContent);
						throw GatewayErrorCode.API_SUBSCRIBE_EXCEPTION.runtimeException("ClientId或OperationCode不正确");
					} else {
						if (!stringTemplate.hasKey(clientIdOperationCode)) {
							logBody(exchange, bodyContent);
							throw GatewayErrorCode.API_SUBSCRIBE_EXCEPTION.runtimeException("ClientId或OperationCode不正确");
						}
					}
				}

			}
		}else {
			request.mutate().header("OperationCode", (String) code);
		}

	}


	/**
	 * 记录访问日志
	 */
	private void logBody(ServerWebExchange exchange,String body) {
		// Everything below, trace-id creation included, is skipped when the interceptor log writer
		// is disabled.
		if (!InterceptorLogWriterFactory.getInstance().isEnable())
			return;
		// A null body is cached as an empty string, so the non-GET branch below reads a non-null
		// value.
		ApiGatewayCache.getTraceMap(exchange.getRequest().getId()).put("CACHE_BODY",Optional.ofNullable(body).orElse(""));
		GatewayLogSetting logSetting = ApiGatewayCache.getGatewayLogSettingMap().get(keyGenerator.esbGlobalLogSettingPattern());
        ServerHttpRequest request = exchange.getRequest();

        // The full URI is percent-decoded as UTF-8 for the logs, with the raw path as fallback if
        // decoding throws.
        String url = request.getURI().toString();
        try {
        	url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			url = request.getURI().getPath();
		}
		String path = request.getURI().getPath();
		String traceId = request.getHeaders().getFirst("X-API-GATEWAY-TRACE-ID");
		// A caller-supplied trace id is reused; otherwise a 32-character hex id is made from a
		// random UUID without hyphens.
		if(StringUtils.isEmpty(traceId)){
			traceId = UUID.randomUUID().toString().replace("-", "");
			request.mutate().header("X-API-GATEWAY-TRACE-ID", traceId);
		}
		// The id goes into the SLF4J MDC for this thread's log lines and into the trace map for
		// the other steps.
		MDC.put("TraceId", traceId);
		ApiGatewayCache.getTraceMap(request.getId()).put("TraceId", traceId);
		ApiGatewayCache.getTraceMap(request.getId()).put("url-%s", url);
		ApiGatewayCache.getTraceMap(request.getId()).put("path-%s", path);

		// requestId becomes the cid and gwTraceId, while uuid below, which keeps its hyphens,
		// becomes the request id.
		String requestId = UUID.randomUUID().toString().replace("-", "");

		String bodyString = null;
		// For a GET with query parameters the logged body is rebuilt from them: ?a=1&a=2&b=3 gives
		// a=1&a=2&b=3, with substring(1) dropping the leading &. Other requests log the cached
		// body.
		if(request.getMethod()==HttpMethod.GET && !request.getQueryParams().isEmpty()){
			StringBuilder sb = new StringBuilder();
	        for(String key:request.getQueryParams().keySet()) {
	        	List<String> list = request.getQueryParams().get(key);
	        	for(String s:list) {
	        		sb.append("&").append(key).append("=").append(s);
	        	}
	        }
	        bodyString = sb.substring(1);
		}else{
			bodyString = ApiGatewayCache.getTraceMap(request.getId()).get("CACHE_BODY");
		}

		String uuid = UUID.randomUUID().toString();

		AccessLog log = AccessLog.getLog();

        request.mutate().header("gwTraceId", requestId);
        request.mutate().header("X-API-GATEWAY-REQUEST-ID", uuid);
        request.mutate().header("access-verification", "GW");

        // 默认取路径第一段作为目标应用
        String[] split = path.split("/");
        // The default target app is the first path segment: /esb/order splits into empty, esb and
        // order, giving esb.
        String targetApp = split[1];
        String systemCode = "";
        String serviceCode = "";
        String prefix = ApiGatewayCache.getTraceMap(request.getId()).get("prefix-%s");
		// A cached route prefix replaces the default with the app, service and system codes from
		// the route table.
		if (prefix != null && !"".equals(prefix)) {
			Map<String, String> map = getAppCodeByPrefix(prefix);
			targetApp = map.get("appCode");
			serviceCode = map.get("serviceCode");
			systemCode = map.get("systemCode");
        }
		log.setSystemCode(systemCode);
		log.setServiceCode(serviceCode);
		ApiGatewayCache.getTraceMap(request.getId()).put("TargetApp", targetApp);
		ApiGatewayCache.getTraceMap(request.getId()).put("systemCode", systemCode);
		ApiGatewayCache.getTraceMap(request.getId()).put("serviceCode", serviceCode);

		// The access log is written before the transport log, and both receive the same three ids.
		writeRequestLog(request, log, bodyString, traceId, exchange, logSetting, requestId, uuid);

		writeTransportLog(exchange, request, traceId, requestId, uuid,systemCode,serviceCode);
	}


	/**
	 *
	 * 该异步方法会异步记录通讯元数据
	 *
	 * @param exchange exchange
	 * @param request request
	 * @param traceId TraceId
	 * @param requestId RequestId
	 * @param uuid uuid
	 *
	 */
	@Async("gatewayExecutor")
	public void writeTransportLog(ServerWebExchange exchange, ServerHttpRequest request,
									   String traceId, String requestId, String uuid,
									   String systemCode,String serviceCode) {
		// Reads trace map entries set by filter and logBody, so it depends on those having run
		// first.
		if (!InterceptorLogWriterFactory.getInstance().isEnable())
			return;

		// 策略保存信息获取
		LogStorageConfig logStorage = PolicyConfigCacheUtil.getPolicyConfig(exchange, "LogStorage", LogStorageConfig.class);
		// A LogStorage policy marked not-storage suppresses the record; with no policy the record
		// is written.
		if (Objects.nonNull(logStorage) && logStorage.isNotStorage()){
			return;
		}

		DefaultTransportInterceptorLog log = new DefaultTransportInterceptorLog();

		log.setOnlineModule(true);
		log.setSystemCode(systemCode);
		log.setServiceCode(serviceCode);
		
		String clientIp = ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For");
        log.setClientIp(clientIp);
        String clientId = ApiGatewayCache.getTraceMap(request.getId()).get("ClientId");
        // The client id falls back to the client IP when the trace map has none.
        log.setClientId(StringUtils.isNotEmpty(clientId) ? clientId : clientIp);
        String operationCode = request.getHeaders().getFirst("OperationCode");
        log.setOperationCode(operationCode);
        // Message and transaction ids come from sendESBHeadersToMap and have their brackets
        // stripped again.
        String messageId = stripBrackets(ApiGatewayCache.getTraceMap(request.getId()).get("messageId"));
        log.setMessageId(messageId);
        String transactionId = stripBrackets(ApiGatewayCache.getTraceMap(request.getId()).get("transactionId"));
        log.setTransactionId(transactionId);
        // The server name comes from the shared serverInfo in ApiGatewayCache.
        log.setServerId(ApiGatewayCache.serverInfo.getServerName());
        log.setPosition(0);
        log.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
        log.setRequestId(uuid);
        log.setCid(requestId);
        log.setRequestURI(request.getURI().getPath());
		// The operation code falls back to the request path when the header is missing or empty.
		if(StringUtils.isEmpty(log.getOperationCode())){
			log.setOperationCode(log.getRequestURI());
		}
        String url = ApiGatewayCache.getTraceMap(request.getId()).get("url-%s");
		Map<String, String> header = request.getHeaders().toSingleValueMap();
		// toSingleValueMap keeps the first value of each header; the copy is mutable, so proxyUrl,
		// the decoded URL from logBody, can be added.
		Map<String, String> headers = new HashMap<>(header);
        headers.put("proxyUrl", url);
        log.setHeader(headers);

        InterceptorLogWriterFactory.getInstance().write(log);
	}


	/**
	 *
	 * 该异步方法会异步记录业务调用日志
	 *
	 * @param request request
	 * @param log log
	 * @param body body
	 * @param traceId traceId
	 * @param exchange exchange
	 * @param logSetting logSetting
	 * @param requestId requestId
	 * @param uuid uuid
	 * 
	 */
	@Async("gatewayExecutor")
	public void writeRequestLog(ServerHttpRequest request, AccessLog log, String body,
			String traceId, ServerWebExchange exchange, GatewayLogSetting logSetting, String requestId, String uuid) {
		// Same gate as writeTransportLog: disabled writer or a not-storage policy ends the method
		// here.
		if (!InterceptorLogWriterFactory.getInstance().isEnable())
			return;

		// 策略保存信息获取
		LogStorageConfig logStorage = PolicyConfigCacheUtil.getPolicyConfig(exchange, "LogStorage", LogStorageConfig.class);
		if (Objects.nonNull(logStorage) && logStorage.isNotStorage()){
			return;
		}

        String path = request.getURI().getPath();
		String systemCode="";
		String serviceCode="";
		// System and service codes are resolved again from the cached prefix, the same way logBody
		// does.
		String prefix = ApiGatewayCache.getTraceMap(request.getId()).get("prefix-%s");
		if (prefix != null && !"".equals(prefix)) {
			Map<String, String> map = getAppCodeByPrefix(prefix);
			serviceCode = map.get("serviceCode");
			systemCode = map.get("systemCode");
		}

		log.setServiceCode(serviceCode);
		log.setSystemCode(systemCode);

		log.setPosition(8);
		log.setType("Request");
		log.setGatewayCode(env.getProperty("spring.application.name"));
		log.setRequestMethod(Objects.requireNonNull(request.getMethod()).name());
		log.setTime(new Date());
		log.setTraceId(traceId);
		log.setUrlCode(ApiGatewayCache.getTraceMap(request.getId()).get("urlCode"));
		String url = ApiGatewayCache.getTraceMap(request.getId()).get("url-%s");
		Map<String, String> header = request.getHeaders().toSingleValueMap();
		Map<String, String> headers = new HashMap<>(header);
		headers.put("proxyUrl", url);
		log.setRequestHeaders(headers);
		// setESBLog fills the client IP, client id, operation code, cid, message id and
		// transaction id from the headers and trace map.
		log = setESBLog(request, log);
		log.setCurrentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        log.setRequestUrl(url);
        log.setProtocol("http");
		if(StringUtils.isEmpty(log.getOperationCode())){
			log.setOperationCode(path);
		}
        log.setRequestPath(path);
        log.setRequestQuery(request.getURI().getQuery());
        // requireNonNull throws if the request has no remote address.
        log.setRequestHost(Objects.requireNonNull(request.getRemoteAddress()).toString());
        log.setRequestId(uuid);
        log.setCid(requestId);
        log.setServerId(ApiGatewayCache.serverInfo.getServerName());

		// Length in bytes of the body in the platform default charset; zero for a null or empty
		// body.
		long contentLength = StringUtils.isNotEmpty(body) ? body.getBytes().length : 0;

        // A LogStorage policy takes precedence over the global log setting for body size, record
        // path and tracing.
        if(Objects.nonNull(logStorage)){
			if (logStorage.isRecordRequest()){
				// The body limit is configured in kilobytes: bodySize 10 gives 10240 bytes.
				int maxbodySize = logStorage.getBodySize()*1024;
				boolean isDirNull = StringUtils.isEmpty(logStorage.getBodyRecordPath());
				boolean isBigBody = false;
				// Three outcomes. Above the limit with a record path, the log gets a pointer text
				// and the full body is written as a separate record. Above the limit without a
				// path, it gets a notice only. Otherwise it gets the body itself. E.g. with limit
				// 10240, a 12000-byte body and a path take the first branch.
				if(contentLength > maxbodySize && !isDirNull){
					isBigBody = true;
					log.setRequestBody("<info>报文大小超过日志记录上限，请在"+logStorage.getBodyRecordPath()+"目录下查看</info>");
					log.setContentLength("82");
				}else if(contentLength > maxbodySize && isDirNull){
					log.setRequestBody("<info>报文大小超过日志记录上限并且存放目录不存在，不记录报文体</info>");
					log.setContentLength("80");
				}else{
					log.setRequestBody(body);
					log.setContentLength(contentLength+"");
				}

				if(isBigBody){
					// The separate payload record copies the identifying fields of the access log
					// plus the body and directory, and goes to writeRequestPloay.
					DefaultTransportInterceptorPloayLog logs = new DefaultTransportInterceptorPloayLog();
					logs.setClientIp(log.getClientIp());
					logs.setClientId(log.getClientId());
					logs.setOperationCode(log.getOperationCode());
					logs.setServiceCode(log.getServiceCode());
					logs.setSystemCode(log.getSystemCode());
					logs.setDomainCode(log.getDomainCode());
					logs.setHeader(log.getRequestHeaders());
					logs.setRequestURI(log.getRequestUrl());
					logs.setRequestId(log.getRequestId());
					logs.setServerId(log.getServerId());
					logs.setPosition(0);
					logs.setCid(log.getCid());
					logs.setMessageId(log.getMessageId());
					logs.setTimestamp(log.getTimestamp());
					logs.setState(0);
					logs.setTransactionId(log.getTransactionId());
					logs.setContentLength((int)contentLength);
					logs.setPayload(body);
					logs.setDirPath(logStorage.getBodyRecordPath());

					InterceptorLogWriterFactory.getInstance().writeRequestPloay(logs);
				}
			}
        }else{
			// 获取请求体（如果开启了记录请求报文）
			if (GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getStauts())) {
				// 请求体超过设置的大小时：存放目录存在则记录请求报文到磁盘路径，否则不记录
				int maxbodySize = logSetting.getBodySize()*1024;
				//判断请求体是否大于设置大小
				boolean isDirNull = StringUtils.isEmpty(logSetting.getBodyRecordPath());
				boolean isBigBody = false;
				// Same three-way choice as the policy branch, using the global log setting's size
				// and record path.
				if(contentLength > maxbodySize && !isDirNull){
					//请求体大于设置的大小之后，并且存放目录存在，则记录存放请求报文的路径，设置contentLength为82
					isBigBody = true;
					log.setRequestBody("<info>报文大小超过日志记录上限，请在"+logSetting.getBodyRecordPath()+"目录下查看</info>");
					log.setContentLength("82");
				}else if(contentLength > maxbodySize && isDirNull){
					//请求体大于设置的大小之后，但存放目录不存在，不记录请求报文，设置contentLength为80
					log.setRequestBody("<info>报文大小超过日志记录上限并且存放目录不存在，不记录报文体</info>");
					log.setContentLength("80");
				}else {
					log.setRequestBody(body);
					log.setContentLength(contentLength+"");
				}

				if(isBigBody){
					//构建请求报文对象
					DefaultTransportInterceptorPloayLog logs = new DefaultTransportInterceptorPloayLog();
					logs.setClientIp(log.getClientIp());
					logs.setClientId(log.getClientId());
					logs.setOperationCode(log.getOperationCode());
					logs.setServiceCode(log.getServiceCode());
					logs.setSystemCode(log.getSystemCode());
					logs.setDomainCode(log.getDomainCode());
					logs.setHeader(log.getRequestHeaders());
					logs.setRequestURI(log.getRequestUrl());
					logs.setRequestId(log.getRequestId());
					logs.setServerId(log.getServerId());
					logs.setPosition(0);
					logs.setCid(log.getCid());
					logs.setMessageId(log.getMessageId());
					logs.setTimestamp(log.getTimestamp());
					logs.setState(0);
					logs.setTransactionId(log.getTransactionId());
					logs.setContentLength((int)contentLength);
					logs.setPayload(body);
					logs.setDirPath(logSetting.getBodyRecordPath());

					InterceptorLogWriterFactory.getInstance().writeRequestPloay(logs);
				}
			}
		}

		// 记录元素对象访问日志
		InterceptorLogWriterFactory.getInstance().write(log);
		// Trace, request and gateway request ids are stored in the trace map for later stages, and
		// the first two are put into the MDC.
		ApiGatewayCache.getTraceMap(request.getId()).put("TraceId", traceId);
		ApiGatewayCache.getTraceMap(request.getId()).put("RequestId", requestId);
		ApiGatewayCache.getTraceMap(request.getId()).put("X-API-GATEWAY-REQUEST-ID", uuid);
		MDC.put("TraceId", traceId);
		MDC.put("RequestId", requestId);

		try {
			// Node tracing is on when the policy says recordTrace, or, with no policy, when the
			// global traceMessage status is open.
			boolean flag = false;
			if(Objects.nonNull(logStorage)){
				if(logStorage.isRecordTrace()){
					flag = true;
				}
			}else{
				if (GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getTraceMessage())) {
					flag = true;
				}
			}
			if(flag){
				// Node record for the gateway hop, linked to the access log by cid and request id.
				DefaultMadiaInterceptorLog logNode = new DefaultMadiaInterceptorLog();
				logNode.setMessageId(UUID.randomUUID().toString());
				logNode.setCid(requestId);
				logNode.setRequestId(uuid);

				String nodeDesc = "网关正常";
				logNode.setNodeDesc(nodeDesc);
				logNode.setNodeId(this.getClass().getSimpleName());
				logNode.setNodeName("网关节点");
				logNode.setNodeType("gwtransport");
				logNode.setState("success");

				NodeExtParam extProperties = new NodeExtParam();
				extProperties.setUri(url);

				extProperties.setIp(ApiGatewayCache.serverInfo.getServerIp());
				extProperties.setPort(ApiGatewayCache.serverInfo.getServerPort());
				extProperties.setQueue("");
				extProperties.setBrokerName("");

				// The extended properties are stored in their toString form.
				logNode.setExtProperties(extProperties.toString());
				logNode.setProtocol("HTTP_ROUTE");

				logNode.setServerId(ApiGatewayCache.serverInfo.getServerName());
				logNode.setServerIp(ApiGatewayCache.serverInfo.getServerIp());
				logNode.setServerPort(ApiGatewayCache.serverInfo.getServerPort());
				logNode.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
				InterceptorLogWriterFactory.getInstance().write("nodeLog",logNode);
			}
		} catch (Throwable e) {
			// Any failure while building or writing the node record is printed and swallowed, so
			// it does not propagate after the access log has been written.
			e.printStackTrace();
		}
	}

	/**
	 * 过滤器执行顺序
	 * <p>数值越低，优先级越高
	 * @return int
	 */
	@Override
	public int getOrder() {
		// Integer.MIN_VALUE plus two, so this filter runs before global filters with larger order
		// values.
		return Ordered.HIGHEST_PRECEDENCE + 2;
	}

    /**
	 * 短域名拦截
	 *
	 * @param exchange exchange
	 * @return
	 */
    public ServerWebExchange shortUrl(ServerWebExchange exchange) {

		ServerHttpRequest request = exchange.getRequest();
		String url = request.getURI().toString();

		// The pattern is compiled from REGEX_URL on each call.
		Pattern p = Pattern.compile(REGEX_URL);
		Matcher matcher = p.matcher(url);
		// find searches anywhere in the full URI string, the query included.
		if (matcher.find()) {

			// 存在短域名
			request = request.mutate().path(ApiGatewayCache.getTraceMap(request.getId()).get("longUrl")).build();
			// A new exchange is built around the changed request, and filter continues with it.
			exchange = exchange.mutate().request(request).build();
		}

		return exchange;
    }

	/**
	 * @param prefixFinal 接口相对路径，即动态路由的prefix示例：esb/SM1_111111
	 * @return 前缀与之对应的应用编码
	 */

	private Map<String, String> getAppCodeByPrefix(String prefixFinal) {
		// The leading slash is removed so /esb/SM1_111111 compares equal to route prefixes stored
		// without one.
		if (prefixFinal.startsWith("/")) {
			prefixFinal = prefixFinal.substring(1);
		}
		// Defaults are the stripped prefix as app code and empty system and service codes; they
		// are also returned when the route lookup throws, e.g. on a null list.
		String targetAppFinal = prefixFinal;
		String systemCodeFinal = "";
		String serviceCodeFinal = "";
		Map<String, String> responseMap = new HashMap<String, String>();
		// 获取网关动态路由数据
		try {
			List<Map<String, String>> prefixAndAppCodeList = ApiGatewayCache.getApiRouteSetEnvironmentMap().get(keyGenerator.routeSetEnvironment());
			Integer sort = 0;
			for (Map<String, String> map : prefixAndAppCodeList) {
				String prefix = map.get("prefix");
				if(prefix != null && prefix.endsWith("/**")) {
					// 忽略多余的层级（**）
					prefix = prefix.substring(0, prefix.lastIndexOf("/"));
				}
				String appCode = map.get("appCode");
				String systemCode = map.get("systemCode");
				String serviceCode = map.get("serviceCode");
				// Only exact equality with the requested prefix counts as a match.
				if (prefix != null && prefixFinal.equals(prefix)) {

					// 计数器
					int sortNew = 0;
					/*
					 * 判断是否包含/ 是： 判断层级 否：sortNew=0 判断层级高低
					 */
					if (prefix.contains("/")) {
						// Depth is the number of slashes: esb/SM1_111111 gives 1.
						sortNew = prefix.length() - prefix.replaceAll("/", "").length();
					}
					// 判断层级大小
					if (sortNew > sort || sortNew == sort) {
						systemCodeFinal = systemCode;
						serviceCodeFinal = serviceCode;
						targetAppFinal = appCode;
					}
				}
			}
			responseMap.put("appCode", targetAppFinal);
			responseMap.put("serviceCode", serviceCodeFinal);
			responseMap.put("systemCode", systemCodeFinal);
			return responseMap;
		} catch (Exception e) {
			responseMap.put("appCode", targetAppFinal);
			responseMap.put("serviceCode", serviceCodeFinal);
			responseMap.put("systemCode", systemCodeFinal);
			return responseMap;
		}

	}

	/**
	 * 请求头信息添加到缓存
	 * @param request request
	 */
	private void sendESBHeadersToMap(ServerHttpRequest request) {

		HttpHeaders requestHeaders = request.getHeaders();

		// ClientId falls back to the resolved client IP, and OperationCode falls back to the
		// request path.
		if (requestHeaders.containsKey("ClientId")) {
			String clientId = stripBrackets(requestHeaders.getFirst("ClientId"));
			ApiGatewayCache.getTraceMap(request.getId()).put("ClientId", clientId);
		}else{
			String clientIp = ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For");
			ApiGatewayCache.getTraceMap(request.getId()).put("ClientId", clientIp);
		}

		if(requestHeaders.containsKey("OperationCode")){
			String operationCode = stripBrackets(requestHeaders.getFirst("OperationCode"));
			ApiGatewayCache.getTraceMap(request.getId()).put("OperationCode", operationCode);
		}else {
			String path = request.getURI().getPath();
			ApiGatewayCache.getTraceMap(request.getId()).put("OperationCode", path);
		}

		if (requestHeaders.get("cid") != null) {
			// toString of the header's value list yields [abc], which stripBrackets turns into
			// abc; two values a and b give a, b.
			String cid = stripBrackets(requestHeaders.get("cid").toString());
			ApiGatewayCache.getTraceMap(request.getId()).put("cid", cid);
		}

		if (requestHeaders.get("messageId") != null) {
			String messageId = stripBrackets(requestHeaders.get("messageId").toString());
			ApiGatewayCache.getTraceMap(request.getId()).put("messageId", messageId);
		}

		if (requestHeaders.get("transactionId") != null) {
			String transactionId = stripBrackets(requestHeaders.get("transactionId").toString());
			ApiGatewayCache.getTraceMap(request.getId()).put("transactionId", transactionId);
		}

		long length = requestHeaders.getContentLength();
		// getContentLength returns -1 for an absent header, so the length is cached only when the
		// header exists and is positive, and 0 is stored otherwise.
		if(requestHeaders.getFirst("Content-Length")!=null && length>0){
			String contentLength = String.valueOf(requestHeaders.getContentLength());
			ApiGatewayCache.getTraceMap(request.getId()).put("Content-Length", contentLength);
		}else{
			ApiGatewayCache.getTraceMap(request.getId()).put("Content-Length", "0");
		}
	}

	/**
	 * Copies identity fields onto the access log. A missing ClientId header falls back to the
	 * client IP, and cid, message id and transaction id come from the trace map.
	 */
	private AccessLog setESBLog(ServerHttpRequest request, AccessLog log){

		String clientIp = ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For");
		log.setClientIp(clientIp);
        String clientId = request.getHeaders().getFirst("ClientId");
        log.setClientId(clientId);
		if(StringUtils.isEmpty(clientId)){
			log.setClientId(log.getClientIp());
		}
        String operationCode = request.getHeaders().getFirst("OperationCode");
        log.setOperationCode(operationCode);
		String cid = stripBrackets(ApiGatewayCache.getTraceMap(request.getId()).get("cid"));
		log.setCid(cid);
        String messageId = stripBrackets(ApiGatewayCache.getTraceMap(request.getId()).get("messageId"));
        log.setMessageId(messageId);
        String transactionId = stripBrackets(ApiGatewayCache.getTraceMap(request.getId()).get("transactionId"));
        log.setTransactionId(transactionId);
		
		return log;
	}


	private String stripBrackets(String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		if (value.startsWith("[")) {
			value = value.substring(1);
		}
		if (value.endsWith("]")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}
	
	/**
	 * 获取当前server名称
	 * @return String
	 */
	private String getServerName(GatewayInfo gatewayInfo) {
		// Starts from the gateway's own name and replaces it with the name of the server entry
		// whose IP and port equal this instance's, the last match winning. A non-empty localIp
		// value in the trace map keyed localIp overrides the detected system IP. Returns an empty
		// string when the info or its server list is null.
		String serverNameFinal = "";
		if (gatewayInfo != null && gatewayInfo.getGatewayServerInfoVOList() != null) {
			List<GatewayServerInfoVO> gatewayServerInfoVOList = gatewayInfo.getGatewayServerInfoVOList();
			String serverName = gatewayInfo.getName();
			String IP = HttpUtils.getSystemIp();
			if(ApiGatewayCache.getTraceMap("localIp")!=null && ApiGatewayCache.getTraceMap("localIp").get("localIp") != null && !"".equals(ApiGatewayCache.getTraceMap("localIp").get("localIp"))) {
				IP = ApiGatewayCache.getTraceMap("localIp").get("localIp");
			}
			for (GatewayServerInfoVO gatewayServerInfoVO: gatewayServerInfoVOList ) {
				String gtwRedisIP = gatewayServerInfoVO.getServerIP();
				String gtwRedisPort = gatewayServerInfoVO.getServerPort();
				if (IP.equals(gtwRedisIP) && port.equals(gtwRedisPort)) {
					serverName = gatewayServerInfoVO.getServerName();
				}
			}
			serverNameFinal = serverName;
		}
        return serverNameFinal;
	}
	
}
