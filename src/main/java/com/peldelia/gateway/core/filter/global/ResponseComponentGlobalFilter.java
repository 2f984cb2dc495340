/*
 * Wraps each routed response so the whole backend body is buffered, gzip is inflated,
 * Content-Length is reset, a per-operation business-result check may rewrite the body and status,
 * and access, large-body and trace-node logs are written before the bytes go to the client. filter
 * installs the decorator built by getServerHttpResponseDecorator; its writeWith does the work once
 * the backend writes, calling readBody to decode the body and writeResponseLog to record it.
 * Per-request values come from ApiGatewayCache's trace map keyed by the request id, so
 * writeResponseLog must run before that map is removed. Global log, security and result-check
 * settings are also read from that static cache.
 */
package com.peldelia.gateway.core.filter.global;

import com.alibaba.nacos.common.utils.StringUtils;
import com.peldelia.esb.httpcomponent.client.IESBHttpMessage;
import com.peldelia.esb.httpcomponent.client.impl.ESBHttpMessage;
import com.peldelia.esb.httpcomponent.client.nio.IHttpResponseChecker;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultMadiaInterceptorLog;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultOutboundInterceptorPloayLog;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultTransportInterceptorPloayLog;
import com.peldelia.esb.server.elasticsearch.log.writer.InterceptorLogWriterFactory;
import com.peldelia.esb.server.elasticsearch.util.Util;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.cache.PolicyConfigCacheUtil;
import com.peldelia.gateway.core.exDict.BusinessMessageVerification;
import com.peldelia.gateway.core.exDict.ExDictBusinessMessageVerification;
import com.peldelia.gateway.core.exception.ExceptionService;
import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.filter.security.SdosSecurityFilter;
import com.peldelia.gateway.core.log.AccessLog;
import com.peldelia.gateway.core.model.ApiErrorObject;
import com.peldelia.gateway.core.model.GatewayLogSetting;
import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.core.model.node.NodeExtParam;
import com.peldelia.gateway.core.model.policy.LogStorageConfig;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.core.resultCheck.ApiResultCheckConfig;
import com.peldelia.gateway.core.resultCheck.DefaultConditionResponseChecker;
import com.peldelia.gateway.core.route.LocalRouteDefinitionRepository;
import com.peldelia.gateway.util.CommUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Registered as a Spring bean; as a GlobalFilter it applies to every route, and one instance with
 * its checker fields serves all requests concurrently.
 */
@Component
public class ResponseComponentGlobalFilter implements GlobalFilter, Ordered {

    @Value("${server.port}")
    private String port;

    /**
     * Named under the api.gateway.trace. prefix instead of the class name, so logging
     * configuration targets it by that name; readBody reports gzip and Content-Type failures here.
     */
    private final Logger traceLogger = LoggerFactory.getLogger("api.gateway.trace." + ResponseComponentGlobalFilter.class.getName());

    @Autowired
    private RedisKeyGenerator keyGenerator;
    @Autowired
    private SdosSecurityFilter sdosSecurityFilter;

    @Autowired
    private Environment env;

    @Autowired
    LocalRouteDefinitionRepository localRouteDefinitionRepository;

    /**
     * Shared by all requests; writeResponseLog calls it only when the log status is "500" and the
     * backend sent no X-BUSINESS-API-EXTYPE header.
     */
    private BusinessMessageVerification verification = new ExDictBusinessMessageVerification();
    /**
     * Fallback checker used when an operation's ApiResultCheckConfig is enabled but names no check
     * class of its own.
     */
    private IHttpResponseChecker defaultConditionResponseChecker = new DefaultConditionResponseChecker();
    // 业务异常通知
    @Autowired
    ExceptionService exceptionService;

    /**
     * Stores the request's Content-Length in the trace map under a response-named key, then
     * continues the chain with a mutated exchange whose response is the logging decorator, so
     * every later write passes through writeWith.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        // Spring's getContentLength returns -1 when the header is absent, so both a missing header
        // and an explicit 0 are stored as "0".
        if (headers.getContentLength() > 0) {
            String contentLength = String.valueOf(headers.getContentLength());
            ApiGatewayCache.getTraceMap(exchange.getRequest().getId()).put("Content-Length-RESPONSE", contentLength);
        } else {
            ApiGatewayCache.getTraceMap(exchange.getRequest().getId()).put("Content-Length-RESPONSE", "0");
        }
        // getRequiredAttribute throws if routing has not set the route attribute, so this filter
        // expects to run after route matching.
        Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        return chain.filter(exchange.mutate().response(getServerHttpResponseDecorator(exchange, route.getId(), true)).build());
    }

    /**
     * Decodes the buffered body into a String and rewrites the response headers to match. With a
     * gzip Content-Encoding it inflates the bytes, removes Content-Encoding and keeps the charset
     * from Content-Type (UTF-8 when none); otherwise it decodes through CommUtils with that
     * charset. It returns null for an empty gzip body, a failed inflation, or a Content-Type that
     * cannot be parsed or rewritten, and the caller then sends zero bytes. The match is a
     * substring test, so any Content-Encoding value containing gzip takes the first path.
     */
    public String readBody(List<? extends DataBuffer> dataBuffers, ServerHttpResponse response) {
        String gzipEncoding = response.getHeaders().getFirst("Content-Encoding");
        if (null != gzipEncoding && gzipEncoding.indexOf("gzip") != -1) {
            // 解压缩gzip
            byte[] content;
            DataBufferFactory dataBufferFactory = new DefaultDataBufferFactory();
            // Joining and then reading advances the joined buffer's read position, so these bytes
            // are consumed here.
            DataBuffer join = dataBufferFactory.join(dataBuffers);
            content = new byte[join.readableByteCount()];
            join.read(content);

            // An empty gzip body cannot be inflated; returning null lets the caller treat it as a
            // blank body.
            if (null == content || content.length == 0) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(content);
            // Inflates in 256-byte chunks until read returns -1. Content-Encoding is removed only
            // after the whole stream inflates, so on an IOException the headers are left as they
            // were.
            try (GZIPInputStream ungzip = new GZIPInputStream(in)) {
                byte[] buffer = new byte[256];
                int n;
                while ((n = ungzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                response.getHeaders().remove("content-encoding");
            } catch (IOException e) {
                traceLogger.error("gzip uncompress error.", e);
                return null;
            }
            // Example: "text/plain;charset=GBK" gives GBK, "application/json" gives UTF-8; a
            // malformed value logs an error and makes the method return null.
            String contentType = response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
            // 字符编码默认utf-8
            Charset charset = StandardCharsets.UTF_8;
            if (contentType != null) {
                try{
                    MediaType mediaType = MediaType.parseMediaType(contentType);
                    if(mediaType.getCharset() !=null ){
                        charset = mediaType.getCharset();
                    }
                }catch (Exception e){
                    traceLogger.error("解析Content-Type失败",e);
                    return null;
                }
            }
            response.getHeaders().remove("Content-Encoding");
            // The rebuilt Content-Type carries only type, subtype and charset, so any other
            // parameters are dropped; "application/json" becomes "application/json;charset=UTF-8",
            // which later tells writeWith what charset to re-encode with.
            if (contentType != null) {
                try{
                    response.getHeaders().setContentType(
                            new MediaType(response.getHeaders().getContentType().getType(),response.getHeaders().getContentType().getSubtype(),charset));
                }catch (Exception e){
                    traceLogger.error("更新Content-Type失败",e);
                    return null;
                }
            }
            return new String(out.toByteArray(), charset);
        } else {
            // Same charset choice as the gzip path, without touching Content-Encoding.
            String contentType = response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
            Charset charset = StandardCharsets.UTF_8;
            if (contentType != null) {
                try {
                    MediaType mediaType = MediaType.parseMediaType(contentType);
                    if (mediaType.getCharset() != null) {
                        charset = mediaType.getCharset();
                    }
                } catch (Exception e) {
                    traceLogger.error("解析Content-Type失败", e);
                    return null;
                }
            }
            // Setting the charset explicitly here means the later charset lookup in writeWith
            // returns the one used for decoding.
            if (response.getHeaders().getContentType() != null) {
                response.getHeaders().setContentType(new MediaType(response.getHeaders().getContentType().getType(), response.getHeaders().getContentType().getSubtype(), charset));
            }
            return CommUtils.getResponseContent(dataBuffers, charset);
        }
    }

    /**
     * Builds the decorator for one exchange. The global log and security settings are read from
     * the cache now, when the request enters the filter, and captured by the decorator, so a
     * settings change takes effect for later requests, not for one already in flight. The
     * AccessLog instance is likewise captured and filled in as the response is written.
     */
    public ServerHttpResponse getServerHttpResponseDecorator(ServerWebExchange exchange, String routeId, boolean recordLog) {
        //全局log配置
        GatewayLogSetting logSetting = ApiGatewayCache.getGatewayLogSettingMap().get(keyGenerator.esbGlobalLogSettingPattern());
        //网关双鉴权配置
        SecuritySetting securitySetting = ApiGatewayCache.getGatewaySecuritySettingMap().get(keyGenerator.gatewaySecuritySettingPattern());
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        AccessLog log = AccessLog.getLog();
        log.setProtocol("http");
        // The route is read again from exchange attributes; its definition's filters decide the
        // protocol recorded in the log.
        Route route = (Route) exchange.getAttributes().get(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        RouteDefinition routeDefinition = localRouteDefinitionRepository.routeDefinition(route.getId());
        // 判断 grpc 或 dubbo 协议
        for (FilterDefinition filter : routeDefinition.getFilters()) {
            if (filter.getName().equals("RestToGrpc")) {
                log.setProtocol("grpc");
                break;
            }
            if (filter.getName().equals("DubboRemoteHttp")) {
                log.setProtocol("dubbo");
                break;
            }
        }
        // Overrides only writeWith; headers and status go to the wrapped response, so header
        // changes made here are made on it.
        ServerHttpResponseDecorator serverHttpResponseDecorator = new ServerHttpResponseDecorator(exchange.getResponse()) {
            // 等待写入数据 @NotNull标记方法参数/字段/变量(局部变量或异常形参除外)不允许为空（且不应该为空）
            @NotNull
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> responseBody) {
                // buffer() gathers every DataBuffer into one list, so the map below runs once
                // after the backend finishes and the whole body is held in memory; the result is
                // written as a single buffer.
                Flux<? extends DataBuffer> fluxBody = Flux.from(responseBody);
                return super.writeWith(fluxBody.buffer().map(dataBuffers -> {
                    //如果是文件下载，直接进行下载
                    if (exchange.getResponse().getHeaders().containsKey("Content-Disposition") &&
                            exchange.getResponse().getHeaders().get("Content-Disposition").toString().contains("attachment")) {
                        // Download branch: bytes are copied unchanged and each source buffer is
                        // released after reading; the body string used for logging is decoded with
                        // the platform default charset.
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        dataBuffers.forEach(dataBuffer -> {
                            //一定要注意byte[] byte不能被覆盖
                            byte[] bytes = new byte[dataBuffer.readableByteCount()];
                            //读取并释放DataBuffer
                            dataBuffer.read(bytes);
                            DataBufferUtils.release(dataBuffer);
                            try {
                                //在管道outputStream里写入bytes
                                byteStream.write(bytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                        String body = new String(byteStream.toByteArray());
                        //处理错误日志
                        Integer statusCode = this.getRawStatusCode();
                        log.setStatus(String.valueOf(statusCode));
                        String traceId = ApiGatewayCache.getTraceMap(request.getId()).get("TraceId");
                        ApiGatewayCache.setTraceMap(request.getId(), "ResponseBody", body);
                        int responseCode = getRawStatusCode();
                        //判断是否成功
                        boolean result = responseCode < HttpStatus.BAD_REQUEST.value();
                        writeResponseLog(exchange, request, response, logSetting, log, body, result, traceId);
                        // For 500 or 404 the body is kept in the trace map as api-server-error and
                        // a runtime exception is raised; this exits before the trace map is
                        // removed and before the security response filter runs.
                        if (HttpStatus.INTERNAL_SERVER_ERROR.value() == statusCode || HttpStatus.NOT_FOUND.value() == statusCode) {
                            ApiGatewayCache.setTraceMap(request.getId(), "api-server-error", body);
                            throw GatewayErrorCode.API_SERVICE_EXCEPTION.runtimeException(body);
                        }
                        ApiGatewayCache.removeRequestTraceMap(request.getId());
                        if (securitySetting != null && GatewayStatus.STATUS_OPEN.getCode().equals(securitySetting.getSdosStauts())) {
                            sdosSecurityFilter.responseFilter(request, securitySetting);
                        }
                        // Content-Length is not reset in this branch because the bytes are
                        // unchanged.
                        return bufferFactory().wrap(byteStream.toByteArray());
                    }

                    // The bytes are kept as the backend sent them, so binary bodies pass unchanged.
                    DataBuffer joined = bufferFactory().join(dataBuffers);
                    // asByteBuffer shares the data but not the read position, so this copy leaves
                    // joined fully readable for readBody.
                    byte[] sourceBytes = new byte[joined.readableByteCount()];
                    joined.asByteBuffer().get(sourceBytes);
                    // Read before readBody, which removes Content-Encoding. String.valueOf turns a
                    // missing header into "null", so an absent header counts as not gzip.
                    boolean gzip = String.valueOf(response.getHeaders().getFirst("Content-Encoding")).contains("gzip");
                    // 对body执行GZIP解压
                    String body = ResponseComponentGlobalFilter.this.readBody(List.of(joined), response);
                    // Read after readBody, so this is the charset readBody decoded with, or UTF-8
                    // when no Content-Type exists.
                    MediaType bodyType = this.getHeaders().getContentType();
                    Charset charset = bodyType == null || bodyType.getCharset() == null ? StandardCharsets.UTF_8 : bodyType.getCharset();

                    // A blank or null body becomes zero bytes. An inflated gzip body is re-encoded
                    // in the charset it was decoded with, which Content-Type now names.
                    byte[] bodyBytes = StringUtils.isBlank(body) ? new byte[]{} : gzip ? body.getBytes(charset) : sourceBytes;
                    // 由于Content-Length已经不正确了，需要重新设置大小。设置成这个body的长度，分块传输时不设置
                    if (!exchange.getResponse().getHeaders().containsKey("transfer-encoding") || !(exchange.getResponse().getHeaders().get("transfer-encoding").contains("chunked"))) {
                        this.getHeaders().setContentLength(bodyBytes.length);
                    }

                    MediaType contentType = exchange.getResponse().getHeaders().getContentType();
                    // Captured before any checker can change the status, so the log-status rule
                    // below uses the backend's code: backend 200 with a failed check logs "500",
                    // backend 404 logs "404", backend 503 logs "500".
                    int responseCode = this.getRawStatusCode();
                    boolean result = responseCode < HttpStatus.BAD_REQUEST.value();
                    // The business check runs only for responses below 400 that have a
                    // Content-Type other than application/octet-stream.
                    if (result && Objects.nonNull(contentType) && !MediaType.APPLICATION_OCTET_STREAM.equalsTypeAndSubtype(contentType)) {
                        // The operation code recorded earlier for this request selects the
                        // result-check config; no config, or a disabled one, leaves result as the
                        // HTTP outcome.
                        String operationCode = ApiGatewayCache.getTraceMap(request.getId()).get("OperationCode");
                        //获取操作结果校验配置
                        ApiResultCheckConfig apiResultCheckConfig = ApiGatewayCache.getResultCheckConfigMap().get(operationCode);
                        if (Objects.nonNull(apiResultCheckConfig) && apiResultCheckConfig.isEnable()) {
                            //业务结果校验
                            String apiResult = this.getHeaders().getFirst("X-BUSINESS-API-RESULT");
                            IESBHttpMessage responseHttpMessage = new ESBHttpMessage();
                            //将返回报文头设置到自定义HttpMessage中，传递给校验类做校验
                            Map<String, String> map = this.getHeaders().toSingleValueMap();
                            map.forEach((k, v) -> {
                                responseHttpMessage.addSystemHeader(k, v);
                            });
                            //设置状态码，校验类可根据状态码做处理
                            responseHttpMessage.addSystemHeader("$tip_response_http_state", this.getRawStatusCode());
                            //设置操作码
                            responseHttpMessage.addSystemHeader("OperationCode", operationCode);
                            responseHttpMessage.setBody(bodyBytes);
                            // A backend sending X-BUSINESS-API-RESULT "0" is marked failed without
                            // running any checker.
                            if ("0".equals(apiResult)) {
                                result = false;
                            } else {
                                IHttpResponseChecker checkClass = apiResultCheckConfig.getCheckClass();
                                if (Objects.nonNull(checkClass)) {
                                    result = checkClass.businessResultCheck(responseHttpMessage);
                                } else {
                                    result = defaultConditionResponseChecker.businessResultCheck(responseHttpMessage);
                                }
                            }
                            // A checker may replace the body with a byte[] or a String; a String
                            // is re-encoded in the response charset, and the logged body and
                            // Content-Length are refreshed from the result.
                            Object responseHttpMessageBody = responseHttpMessage.getBody();
                            if (responseHttpMessageBody instanceof byte[]) {
                                bodyBytes = (byte[]) responseHttpMessageBody;
                            } else {
                                bodyBytes = ((String) responseHttpMessageBody).getBytes(charset);
                            }
                            body = new String(bodyBytes, charset);
                            this.getHeaders().setContentLength(bodyBytes.length);
                            //状态码可能被自定义校验类做过修改，重新设置回去
                            Integer resultCode = (Integer) responseHttpMessage.getSystemHeader("$tip_response_http_state");
                            this.getDelegate().setRawStatusCode(resultCode);
                        }

                    }
                    // 更新写入日志
                    String statusCode = String.valueOf(this.getRawStatusCode());
                    // A failed business check is logged as "500" even when the HTTP status was
                    // 2xx; a backend 4xx keeps its own status. writeResponseLog relies on this value
                    // to run message verification and set the exception type.
                    log.setStatus(result || HttpStatus.Series.resolve(responseCode) == HttpStatus.Series.CLIENT_ERROR ? statusCode : "500");
                    String traceId = ApiGatewayCache.getTraceMap(request.getId()).get("TraceId");
                    // Called on the enclosing instance, not through a Spring proxy, so @Async does
                    // not apply and logging finishes on this thread before the trace map is
                    // cleared.
                    ResponseComponentGlobalFilter.this.writeResponseLog(exchange, request, response, logSetting, log, body, result, traceId);
                    // The per-request trace map is cleared only after writeResponseLog has read from
                    // it. Reordering these calls would make the log lookups return null.
                    ApiGatewayCache.removeRequestTraceMap(request.getId());
                    // 返回报文的双鉴
                    if (securitySetting != null && GatewayStatus.STATUS_OPEN.getCode().equals(securitySetting.getSdosStauts())) {
                        sdosSecurityFilter.responseFilter(request, securitySetting);
                    }

                    // The bytes sent are the original bytes, the inflated and re-encoded body,
                    // zero bytes for a blank body, or a checker's replacement.
                    return bufferFactory().wrap(bodyBytes);
                }));
            }
        };

        return serverHttpResponseDecorator;
    }

    @Override
    public int getOrder() {
        // Lower values run earlier, so this filter installs its decorator near the front of the
        // global filter chain.
        return Ordered.HIGHEST_PRECEDENCE + 3;
    }

    public void businessExceptionNotify(int responseCode, String message, String operationCode, String requestId, String clientId) {
        // Notifications are sent only when the property is exactly "true". Any other value or a
        // missing property disables them.
        boolean isEnabled = Boolean.TRUE.toString().equals(env.getProperty("gateway.exception.notification.enable"));
        if (isEnabled) {
            // The error always carries the API_SERVICE_EXCEPTION code and name, with this
            // gateway's ip:port as host, before going to exceptionService.
            ApiErrorObject error = new ApiErrorObject();
            error.setStatus(responseCode);
            error.setErrorCode(GatewayErrorCode.API_SERVICE_EXCEPTION.getErrorCode());
            error.setErrorType(GatewayErrorCode.API_SERVICE_EXCEPTION.name());
            error.setMessage(message);
            error.setGatewayHost(ApiGatewayCache.serverInfo.getServerIp() + ":" + ApiGatewayCache.serverInfo.getServerPort());
            exceptionService.apiExceptionNotify(error, GatewayErrorCode.API_SERVICE_EXCEPTION.name(), operationCode, requestId, clientId);
        }
    }

    /**
     * 设置响应
     *
     * @param request        request
     * @param response       response
     * @param logSetting     logSetting
     * @param logBody        logBody
     * @param businessResult 是否业务结果ok
     */
    @Async("gatewayExecutor")
    public void writeResponseLog(ServerWebExchange exchange, ServerHttpRequest request, ServerHttpResponse response, GatewayLogSetting logSetting, AccessLog log, String logBody, boolean businessResult, String traceId) {
        //判断是否需要打印日志
        if (!InterceptorLogWriterFactory.getInstance().isEnable()) return;
        // A LogStorage policy configured for the route replaces the global log setting for this
        // request; when it exists and says not to store, nothing is logged and no notification is
        // sent.
        LogStorageConfig logStorage = PolicyConfigCacheUtil.getPolicyConfig(exchange, "LogStorage", LogStorageConfig.class);
        if (Objects.nonNull(logStorage) && logStorage.isNotStorage()) return;

        //取出响应头
        Map<String, String> header = response.getHeaders().toSingleValueMap();
        // toSingleValueMap builds a new map, so adding businessUrl here changes the logged
        // headers, not the response.
        header.put("businessUrl", ApiGatewayCache.getTraceMap(request.getId()).get("responsePoint"));
        log.setPosition(9);
        log.setType("Response");
        log.setGatewayCode(env.getProperty("spring.application.name"));
        log.setTraceId(traceId);
        log.setUrlCode(ApiGatewayCache.getTraceMap(request.getId()).get("urlCode"));
        log.setResponseHeader(header);
        // Fills client id, client ip, operation code, cid, message id and transaction id; the cid
        // set there is replaced below.
        setESBLog(request, log);
        log.setCurrentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        log.setRequestUrl(request.getURI().toString());
        // Read under the literal key "path-%s"; the same value is removed from the backend URL to
        // get the business host.
        String path = ApiGatewayCache.getTraceMap(request.getId()).get("path-%s");
        log.setRequestPath(path);
        log.setRequestQuery(request.getURI().getQuery());
        log.setRequestHost(request.getRemoteAddress().toString());
        String host = ApiGatewayCache.getTraceMap(request.getId()).get("responsePoint");
        host = StringUtils.isEmpty(host) ? "" : (path == null ? host : host.replace(path, "")).replaceAll("https://|http://", "");
        log.setBusinessHost(host);
        // The trace map's RequestId becomes the log's cid and X-API-GATEWAY-REQUEST-ID becomes its
        // requestId; the node log below uses the same pairing.
        String requestId = ApiGatewayCache.getTraceMap(request.getId()).get("RequestId");
        String cid = ApiGatewayCache.getTraceMap(request.getId()).get("X-API-GATEWAY-REQUEST-ID");
        log.setRequestId(cid);
        long endTime = System.currentTimeMillis();
        log.setTime(new Date(endTime));
        // Example: process_time "1000" and end time 1250 give 250 ms. A missing start is treated
        // as 0, so the time equals the current epoch millis; a non-numeric value throws
        // NumberFormatException.
        String startTime = ApiGatewayCache.getTraceMap(request.getId()).get("process_time");
        if (StringUtils.isEmpty(startTime)) startTime = "0";
        log.setProcessTime(endTime - Long.parseLong(startTime));
        String systemCode = ApiGatewayCache.getTraceMap(request.getId()).get("systemCode");
        String serviceCode = ApiGatewayCache.getTraceMap(request.getId()).get("serviceCode");
        log.setServiceCode(serviceCode);
        log.setSystemCode(systemCode);
        log.setServerId(ApiGatewayCache.serverInfo.getServerName());
        log.setCid(requestId);
        // Only with a LogStorage policy present is the response body gated by isRecordResponse;
        // without one the global setting's status decides.
        if (Objects.nonNull(logStorage)) {
            if (logStorage.isRecordResponse()) {
                //检查存放大报文的目录是否存在,并获取大报文打印字节大小约束
                int maxbodySize = logStorage.getBodySize() * 1024;
                boolean isDirNull = StringUtils.isEmpty(logStorage.getBodyRecordPath());
                long contentLength = response.getHeaders().getContentLength();
                boolean isBigBody = false;
                if (contentLength > maxbodySize && !isDirNull) {
                    isBigBody = true;
                    log.setResponseBody("<info>对于大报文，请在" + logStorage.getBodyRecordPath() + "目录下查看</info>");
                    log.setContentLength("82");
                } else if (contentLength > maxbodySize && isDirNull) {
                    log.setResponseBody("<info>报文过大并且存放目录不存在，不记录报文体</info>");
                    log.setContentLength("80");
                } else {
                    log.setContentLength(String.valueOf(contentLength));
                    log.setResponseBody(logBody);
                }
                // A large body goes to a separate outbound log with the policy's directory, while
                // the access log keeps only the notice text.
                if (isBigBody) {
                    DefaultOutboundInterceptorPloayLog logs = new DefaultOutboundInterceptorPloayLog();
                    logs.setCid(log.getCid());
                    logs.setContentLength((int) response.getHeaders().getContentLength());
                    logs.setRequestId(log.getRequestId());
                    logs.setMessageId(log.getMessageId());
                    logs.setTimestamp(log.getTimestamp());
                    logs.setPosition(log.getPosition());
                    logs.setState(0);
                    logs.setHeader(log.getResponseHeader());
                    logs.setRequestURI(log.getRequestUrl());
                    logs.setProtocol("http");
                    logs.setBusinessHost(ApiGatewayCache.getTraceMap(request.getId()).get("responsePoint"));
                    logs.setPayload(logBody);
                    logs.setDirPath(logStorage.getBodyRecordPath());
                    InterceptorLogWriterFactory.getInstance().writeResponsePloay(logs);
                }
            }
        } else {
            // The global branch applies the same size limit but records a large body through a
            // transport log handed to writeRequestPloay.
            if (GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getStauts())) {
                //检查存放大报文的目录是否存在,并获取大报文打印字节大小约束
                int maxbodySize = logSetting.getBodySize() * 1024;
                long contentLength = response.getHeaders().getContentLength();
                boolean isDirNull = StringUtils.isEmpty(logSetting.getBodyRecordPath());
                boolean isBigBody = false;
                if (contentLength > maxbodySize && !isDirNull) {
                    isBigBody = true;
                    log.setResponseBody("<info>报文大小超过日志记录上限，请在" + logSetting.getBodyRecordPath() + "目录下查看</info>");
                    log.setContentLength("82");
                } else if (contentLength > maxbodySize && isDirNull) {
                    log.setResponseBody("<info>报文大小超过日志记录上限并且存放目录不存在，不记录报文体</info>");
                    log.setContentLength("80");
                } else {
                    log.setResponseBody(logBody);
                    log.setContentLength(String.valueOf(contentLength));
                }
                // This log is filled from the request-side fields of the access log, including
                // request headers and position 0.
                if (isBigBody) {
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
                    logs.setContentLength((int) contentLength);
                    logs.setPayload(logBody);
                    logs.setDirPath(logSetting.getBodyRecordPath());
                    InterceptorLogWriterFactory.getInstance().writeRequestPloay(logs);
                }
            }
        }
        // A backend-sent exception type wins; otherwise a "500" log status, set by writeWith for
        // failed checks and server errors, runs message verification and marks a business
        // exception.
        String esbExType = header.get("X-BUSINESS-API-EXTYPE");
        if (StringUtils.isNotEmpty(esbExType)) {
            log.setExType(esbExType);
        } else if ("500".equals(log.getStatus())) {
            verification.verify(logBody, log);
            log.setExType(GatewayStatus.BUSINESS_EXCEPTION.getCode());
        }
        // Read here so any status change made by a result checker is what gets logged.
        log.setResponseStatus(String.valueOf(exchange.getResponse().getRawStatusCode()));
        InterceptorLogWriterFactory.getInstance().write(log);
        // Put into MDC so log lines written on this thread afterwards carry the trace id.
        MDC.put("TraceId", traceId);
        try {
            boolean flag = false;
            // Trace-node logging follows the policy's isRecordTrace when a policy exists,
            // otherwise the global traceMessage flag.
            if (Objects.nonNull(logStorage)) {
                if (logStorage.isRecordTrace()) {
                    flag = true;
                }
            } else {
                if (GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getTraceMessage())) {
                    flag = true;
                }
            }
            // Each node entry gets a fresh random message id; a failed business result is logged
            // as failure with the body as detail.
            if (flag) {
                DefaultMadiaInterceptorLog logNode = new DefaultMadiaInterceptorLog();
                logNode.setMessageId(UUID.randomUUID().toString());
                logNode.setCid(requestId);
                logNode.setRequestId(cid);
                logNode.setNodeId(this.getClass().getSimpleName());
                if (businessResult) {
                    logNode.setNodeName("网关节点");
                    logNode.setNodeDesc("网关正常");
                    logNode.setState("success");
                } else {
                    logNode.setNodeName("网关节点");
                    logNode.setNodeDesc("业务校验异常");
                    logNode.setState("failure");
                    logNode.setDetail(logBody);
                }
                logNode.setNodeType("gwendpoint");
                NodeExtParam extProperties = new NodeExtParam();
                // Read under the literal key "url-%s" as stored in the trace map.
                String url = ApiGatewayCache.getTraceMap(request.getId()).get("url-%s");
                extProperties.setUri(url);
                extProperties.setIp(ApiGatewayCache.serverInfo.getServerIp());
                extProperties.setPort(ApiGatewayCache.serverInfo.getServerPort());
                extProperties.setQueue("");
                extProperties.setBrokerName("");
                logNode.setExtProperties(extProperties.toString());
                logNode.setProtocol("HTTP_ROUTE");
                logNode.setServerId(ApiGatewayCache.serverInfo.getServerName());
                logNode.setServerIp(ApiGatewayCache.serverInfo.getServerIp());
                logNode.setServerPort(ApiGatewayCache.serverInfo.getServerPort());
                logNode.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
                InterceptorLogWriterFactory.getInstance().write("nodeLog", logNode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 业务异常通知
        if (!businessResult) {
            businessExceptionNotify(exchange.getResponse().getRawStatusCode(), logBody, log.getOperationCode(), log.getRequestId(), log.getClientId());
        }
    }

    /**
     * ClientId is read with getFirst, while OperationCode is read as the full value list, so a
     * header sent with several values logs them comma-joined.
     */
    private void setESBLog(ServerHttpRequest request, AccessLog log) {
        HttpHeaders requestHeaders = request.getHeaders();
        log.setClientId(stripBrackets(requestHeaders.getFirst("ClientId")));
        log.setClientIp(ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For"));
        // The OperationCode header is read as a list, so its toString has brackets, which
        // stripBrackets removes. A request without this header logs no OperationCode.
        log.setOperationCode(stripBrackets(Objects.toString(requestHeaders.get("OperationCode"), null)));
        log.setCid(ApiGatewayCache.getTraceMap(request.getId()).get("cid"));
        log.setMessageId(ApiGatewayCache.getTraceMap(request.getId()).get("messageId"));
        log.setTransactionId(ApiGatewayCache.getTraceMap(request.getId()).get("transactionId"));
    }

    /**
     * Removes at most one leading "[" and one trailing "]": "[A01]" becomes "A01", "[a, b]"
     * becomes "a, b", and null or empty input is returned unchanged.
     */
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

}
