/*
 * Turns any exception raised while the gateway handles a request into a logged, optionally
 * notified error outcome. handle sorts the exception by type into an ApiErrorObject with status,
 * error code, error type, message and gateway host. It then either answers with a 303 redirect
 * configured for that error type, or renders the error object as a JSON body. If no error type was
 * set, it hands the exception back unhandled. Along the way setErrorLogToES writes an access log
 * and, when enabled, a trace node log built from the per-request trace map in ApiGatewayCache.
 */
package com.peldelia.gateway.core.exception;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;
import com.alibaba.fastjson.JSON;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultMadiaInterceptorLog;
import com.peldelia.esb.server.elasticsearch.log.writer.InterceptorLogWriterFactory;
import com.peldelia.esb.server.elasticsearch.util.Util;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.common.exception.GatewayException;
import com.peldelia.gateway.common.exception.GatewayPluginException;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.cache.PolicyConfigCacheUtil;
import com.peldelia.gateway.core.exDict.BusinessMessageVerification;
import com.peldelia.gateway.core.exDict.ExDictBusinessMessageVerification;
import com.peldelia.gateway.core.log.AccessLog;
import com.peldelia.gateway.core.model.ApiErrorObject;
import com.peldelia.gateway.core.model.ApiServerError;
import com.peldelia.gateway.core.model.GatewayLogSetting;
import com.peldelia.gateway.core.model.GatewayRedirct;
import com.peldelia.gateway.core.model.node.NodeExtParam;
import com.peldelia.gateway.core.model.policy.LogStorageConfig;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.core.route.LocalRouteDefinitionRepository;
import com.peldelia.gateway.util.JsonUtils;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关统一异常处理器
 *
 */
public class GatewayExceptionHandler implements ErrorWebExceptionHandler {



    private static final Logger log = LoggerFactory.getLogger(GatewayExceptionHandler.class);

    /**
     * Injected listening port; it is used only to build the gatewayHost string reported in error
     * objects.
     */
    @Value("${server.port}")
    private String port;

    /**
     * Starts as an empty list until setMessageReaders replaces it; handle uses it to wrap the
     * exchange in a ServerRequest before routing to renderErrorResponse.
     */
    private List<HttpMessageReader<?>> messageReaders = Collections.emptyList();

    /**
     * Read by ResponseContext when the rendered ServerResponse is written, so an empty list leaves
     * the response with no writer for its body.
     */
    private List<HttpMessageWriter<?>> messageWriters = Collections.emptyList();

    /**
     * Exposed to the response writer through ResponseContext; unlike the other two lists, its
     * setter does not reject null.
     */
    private List<ViewResolver> viewResolvers = Collections.emptyList();
    /**
     * Sends the exception notifications; it is called only when
     * gateway.exception.notification.enable is exactly "true".
     */
    @Autowired
    ExceptionService exceptionService;
    /**
     * Supplies the cache keys used to look up the redirect list and the global log setting in
     * ApiGatewayCache.
     */
    @Autowired
    private RedisKeyGenerator keyGenerator;
    @Autowired
    private Environment env;
    /**
     * Used by setErrorLogToES to load the matched route's definition and inspect its filters to
     * choose the logged protocol.
     */
    @Autowired
    LocalRouteDefinitionRepository localRouteDefinitionRepository;
    /**
     * Sets the message readers that are used to read the body of the request
     * and its parameters.
     *
     * @param messageReaders the readers
     */
    public void setMessageReaders(List<HttpMessageReader<?>> messageReaders) {
        // Null is rejected here so the field always holds a list that ServerRequest.create can
        // use.
        Assert.notNull(messageReaders, "'messageReaders' must not be null");
        this.messageReaders = messageReaders;
    }

    /**
     * Sets the view resolvers.
     *
     * @param viewResolvers the resolvers
     */
    public void setViewResolvers(List<ViewResolver> viewResolvers) {
        this.viewResolvers = viewResolvers;
    }

    /**
     * Set the message writers used to write conversion results to the response.
     *
     * @param messageWriters the writers
     */
    public void setMessageWriters(List<HttpMessageWriter<?>> messageWriters) {
        // Null is rejected so ResponseContext never hands a null writer list to
        // ServerResponse.writeTo.
        Assert.notNull(messageWriters, "'messageWriters' must not be null");
        this.messageWriters = messageWriters;
    }

    /**
     * 渲染异常响应
     */
    protected Mono<ServerResponse> renderErrorResponse(ServerRequest request) {
        // The error object arrives through the ThreadLocal that handle sets just before routing,
        // so this method sees it only when it runs on the thread that called set.
        ApiErrorObject error = exceptionHandlerResult.get();
        // Converts to the NewError shape (errorCode, errorType, message, status), which is what
        // the client receives as JSON.
        ApiErrorObject.NewError newError = ApiErrorObject.removeHost(error);
        // HttpStatus.resolve returns null for codes Spring does not know, so such a status falls
        // back to 502; for example a status of 0 gives 502 Bad Gateway.
        return ServerResponse.status(Optional.ofNullable(HttpStatus.resolve(error.getStatus())).orElse(HttpStatus.BAD_GATEWAY)).contentType(MediaType.APPLICATION_JSON_UTF8).body(BodyInserters.fromObject(newError));
    }

    /**
     * Builds a response from the raw upstream error body stored in the request's trace map under
     * "api-server-error".
     */
    protected Mono<ServerResponse> renderServerErrorResponse(ServerRequest request) {
        ServerHttpRequest httpRequest = request.exchange().getRequest();
        String body = ApiGatewayCache.getTraceMap(httpRequest.getId()).get("api-server-error");

        ServerHttpResponse response = request.exchange().getResponse();
        int statusCode = response.getRawStatusCode();
        ApiServerError error = new ApiServerError();
        // The body is first parsed as an ApiServerError JSON; if parsing throws, a fallback object
        // is filled with the raw body as message, the response's current raw status and the
        // request path.
        try {
            error = JsonUtils.toObject(body, ApiServerError.class);
        } catch (Exception e) {
            error.setError("Service Error");
            error.setMessage(body);
            error.setStatus(statusCode);
            error.setPath(httpRequest.getPath().toString());
        }

        // Drops this request's trace map once the stored body has been read, so later lookups by
        // the same request id find nothing.
        ApiGatewayCache.removeRequestTraceMap(httpRequest.getId());


        // The status comes from the parsed or fallback error (502 if unresolvable), but the body
        // written is the original stored string, not the ApiServerError object.
        return ServerResponse.status(Optional.ofNullable(HttpStatus.resolve(error.getStatus())).orElse(HttpStatus.BAD_GATEWAY)).contentType(MediaType.APPLICATION_JSON_UTF8).body(
                BodyInserters.fromValue(body));


    }

    /**
     * Hands the error object from handle to renderErrorResponse, which cannot receive it as a
     * parameter because RouterFunctions only passes the ServerRequest.
     */
    private ThreadLocal<ApiErrorObject> exceptionHandlerResult = new ThreadLocal<>();

    @NotNull
    @Override
    public Mono<Void> handle(@NotNull ServerWebExchange exchange, Throwable ex) {
        // ErrorMessage (and ErrorCode below) stay in the MDC only while the branch log lines run;
        // both are removed before the redirect or response work starts.
        MDC.put("ErrorMessage", ex.getLocalizedMessage());
        // Only the exact lowercase string "true" enables notifications; a missing property yields
        // null and leaves them off.
        boolean notificationEnabled=Boolean.TRUE.toString().equals(env.getProperty("gateway.exception.notification.enable"));
        String host = exchange.getRequest().getURI().getHost();
        // The trace map is keyed by the request id and may be absent, in which case requestId
        // stays empty for notifications.
        Map<String, String> traceMap = ApiGatewayCache.getTraceMap(exchange.getRequest().getId());
        String operationCode= exchange.getRequest().getHeaders().getFirst("OperationCode");
        String clientId= exchange.getRequest().getHeaders().getFirst("ClientId");
        String requestId = "";
        if(traceMap!=null){
            requestId=traceMap.get("RequestId");
        }
        ApiErrorObject error = new ApiErrorObject();
        // Combines the request's URI host with the local port, e.g. host "gw" and port "8080" give
        // "gw:8080".
        String gatewayHost = host + ":" + port;
        String causes = "";
        // The cause text gets a " ; " separator because it is later prepended to the error message
        // in the trace node's detail.
        if (ex.getCause() != null) {
            causes = ex.getCause().toString() + " ; ";
        }

        // Branch order matters: each exception is matched against GatewayException,
        // GatewayPluginException, Sentinel flow/degrade, Sentinel system block, ConnectException
        // and ResponseStatusException in turn, and only the first match fills the error object.
        if (ex instanceof GatewayException) {
            GatewayException gatewayRuntimeException = (GatewayException) ex;
            error.setStatus(gatewayRuntimeException.getResponseCode());
            error.setErrorCode(gatewayRuntimeException.getErrorCode());
            error.setErrorType(gatewayRuntimeException.getErrorType());
            error.setMessage(gatewayRuntimeException.getMessage());
            error.setGatewayHost(gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled){
                // The last argument is a level chosen from the error code: 9100 or below gives
                // "3", anything higher gives "1"; for example 9001 maps to "3" and 9200 to "1".
                exceptionService.gatewayExceptionNotify(error, ex.getClass().getSimpleName(), operationCode,requestId,error.getErrorCode()<=9100? "3":"1");
            }
        }
        else if (ex instanceof GatewayPluginException) {
            GatewayPluginException gatewayPluginRuntimeException = (GatewayPluginException) ex;
            // Plugin exceptions copy their fields through setErrorObjectValue and are always
            // notified with level "2".
            error = setErrorObjectValue(gatewayPluginRuntimeException, gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled){
                exceptionService.gatewayExceptionNotify(error, ex.getClass().getSimpleName(), operationCode,requestId,"2");
            }

        } else if (ex instanceof FlowException || ex instanceof DegradeException) {
            // Sentinel flow-control and degrade blocks are turned into plugin exceptions with
            // fixed messages so they share the plugin path, including level "2" notification.
            GatewayPluginException gatewayPluginRuntimeException = null;
            if (ex instanceof FlowException) {
                gatewayPluginRuntimeException = GatewayPluginErrorCode.FLOW_RULE_PLUGIN_EXCEPTION.runtimeException("流量控制插件规则生效");
            } else {
                gatewayPluginRuntimeException = GatewayPluginErrorCode.DEGRADE_PLUGIN_EXCEPTION.runtimeException("熔断降级插件规则生效");
            }
            error = setErrorObjectValue(gatewayPluginRuntimeException, gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled) {
                exceptionService.gatewayExceptionNotify(error, ex.getClass().getSimpleName(), operationCode, requestId, "2");
            }
        }else if(ex instanceof SystemBlockException){
            // A Sentinel system-rule block takes its status, code and type from
            // SYSTEM_RULE_EXCEPTION, but its message is derived from the block exception itself.
            GatewayException gatewayException= GatewayErrorCode.SYSTEM_RULE_EXCEPTION.runtimeException();
            SystemBlockException blockException=(SystemBlockException)ex;
            error.setStatus(gatewayException.getResponseCode());
            error.setErrorCode(gatewayException.getErrorCode());
            error.setErrorType(gatewayException.getErrorType());
            error.setMessage(GatewayErrorCode.getSystemBlockExMessgae(blockException));
            error.setGatewayHost(gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled) {
                exceptionService.gatewayExceptionNotify(error, ex.getClass().getSimpleName(), operationCode, requestId, error.getErrorCode()<=9100? "3":"1");
            }
        }
        else if (ex instanceof ConnectException) {
            // A failed connection to the backend maps to API_SERVICE_EXCEPTION and goes through
            // apiExceptionNotify, which also receives the ClientId header.
            GatewayException gatewayException = GatewayErrorCode.API_SERVICE_EXCEPTION.runtimeException();
            error.setStatus(gatewayException.getResponseCode());
            error.setErrorCode(gatewayException.getErrorCode());
            error.setErrorType(gatewayException.getErrorType());
            error.setMessage(ex.getMessage());
            error.setGatewayHost(gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled) {
                exceptionService.apiExceptionNotify(error, ex.getClass().getSimpleName(), operationCode, requestId,clientId);
            }
        } else if (ex instanceof ResponseStatusException) {
            ResponseStatusException rse = (ResponseStatusException) ex;
            // A 404 status means no route matched; any other ResponseStatusException status, such
            // as 504, is reported as READ_TIMEOUT.
            GatewayException gatewayException = (HttpStatus.NOT_FOUND.value() == rse.getRawStatusCode()) ?
                    GatewayErrorCode.ROUTE_NOT_FOUND.runtimeException()
                    : GatewayErrorCode.READ_TIMEOUT.runtimeException();
            error.setStatus(gatewayException.getResponseCode());
            error.setErrorCode(gatewayException.getErrorCode());
            error.setErrorType(gatewayException.getErrorType());
            error.setMessage(rse.getReason());
            error.setGatewayHost(gatewayHost);
            MDC.put("ErrorCode", String.valueOf(error.getErrorCode()));
            log.error("exception is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), exchange.getRequest().getURI());
            if(notificationEnabled) {
                exceptionService.apiExceptionNotify(error,ex.getClass().getSimpleName(),operationCode,requestId,clientId);
            }
        } else {
            //根据具体的异常对请求返回消息进行处理
            error.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            // This fallback sets no error code or type, so handle ends with Mono.error and the
            // exception passes to any later exception handler, though it is still logged to ES
            // first.
            log.error("exception is: [{}], message is: [{}],requestUrl is: [{}]", ex.getClass().getSimpleName(), ex.getLocalizedMessage(), exchange.getRequest().getURI());
            error.setMessage(ex.getMessage());
            error.setGatewayHost(gatewayHost);
            if(notificationEnabled) {
                exceptionService.gatewayOtherExceptionNotify(ex, GatewayErrorCode.SYSTEM_EXCEPTION.name(), operationCode, requestId);
            }
        }
        MDC.remove("ErrorMessage");
        MDC.remove("ErrorCode");


        ServerHttpRequest request = exchange.getRequest();
        // Redirect rules are looked up under the key from gatewayRedirectPattern; when there are
        // none, the normal JSON error path follows.
        List<GatewayRedirct> gatewayRedirctList = ApiGatewayCache.getGatewayRedirctMap().get(keyGenerator.gatewayRedirectPattern());
        if (gatewayRedirctList != null) {
            //转换parseArray(value,type)
            String value = JSON.toJSONString(gatewayRedirctList);
            // A fastjson round trip rebuilds every element as a GatewayRedirct, whatever the
            // cached entries actually are at runtime, before their fields are read.
            gatewayRedirctList = JSON.parseArray(value, GatewayRedirct.class);
            if (error.getErrorType() != null && gatewayRedirctList != null) {
                boolean flag = true;
                for (GatewayRedirct gatewayRedirct : gatewayRedirctList) {
                    if (flag) {
                        // The error type is compared with each rule's errorCode, and the first
                        // matching rule returns at once, so later rules for the same type never
                        // apply.
                        if (error.getErrorType().equals(gatewayRedirct.getErrorCode())) {
                            ServerHttpResponse response = exchange.getResponse();
                            //路径重定向303
                            response.setStatusCode(HttpStatus.SEE_OTHER);
                            if (!((gatewayRedirct.getUrl().contains("http://")) || (gatewayRedirct.getUrl().contains("https://")))) {
                                response.getHeaders().set("Location", "http://" + gatewayRedirct.getUrl());
                            } else {
                                response.getHeaders().set("Location", gatewayRedirct.getUrl());
                            }
                            //set Log to ES
                            if (ApiGatewayCache.getTraceMap(request.getId()) != null && ApiGatewayCache.getTraceMap(request.getId()).size() > 0) {
                                // The error is logged here because the return just below skips the
                                // later logging call.
                                setErrorLogToES(exchange, error, causes);
                            }
                            flag = false;
                            // The redirect completes the response with an empty body; no JSON
                            // error is written on this path.
                            return response.setComplete();
                        }
                    }
                }

            }
        }


        // Logging runs only when the request still has a non-empty trace map, so requests with no
        // trace data leave no access log.
        if (ApiGatewayCache.getTraceMap(request.getId()) != null && ApiGatewayCache.getTraceMap(request.getId()).size() > 0) {
            setErrorLogToES(exchange, error, causes);
        }

        if (error.getErrorType() != null) {
            // Must be set before the router runs, because renderErrorResponse reads it back from
            // this ThreadLocal.
            exceptionHandlerResult.set(error);
            //exception change to response
            ServerRequest newRequest = ServerRequest.create(exchange, this.messageReaders);
            // RequestPredicates.all() matches every request, so renderErrorResponse always handles
            // it; switchIfEmpty re-raises the original exception only if no handler is returned.
            return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse)
                    .route(newRequest)
                    .switchIfEmpty(Mono.error(ex))
                    .flatMap((handler) -> handler.handle(newRequest))
                    .flatMap((response) -> write(exchange, response));
        } else {
            return Mono.error(ex);
        }
    }

    private void setErrorLogToES(ServerWebExchange exchange, ApiErrorObject error, String causes) {

        // Fetched up front but used only when no LogStorage policy applies to the route, to decide
        // whether a trace node is recorded.
        GatewayLogSetting logSetting = ApiGatewayCache.getGatewayLogSettingMap().get(keyGenerator.esbGlobalLogSettingPattern());

        //模块是否启动开关 关闭直接返回
        if (!InterceptorLogWriterFactory.getInstance().isEnable()) {
            return;
        }

        // A route-level LogStorage policy takes precedence: when present and marked not-to-store,
        // nothing is logged, whatever the global setting says.
        LogStorageConfig logStorage = PolicyConfigCacheUtil.getPolicyConfig(exchange, "LogStorage", LogStorageConfig.class);

        if (Objects.nonNull(logStorage) && logStorage.isNotStorage()) {
            return;
        }


        ServerHttpRequest request = exchange.getRequest();
        if (ApiGatewayCache.getTraceMap(request.getId()) != null) {
            AccessLog log = AccessLog.getLog();

            // Runs before the other log fields are filled, passing the raw error message and the
            // access log to the verification object.
            verification.verify(error.getMessage(), log);

            // A zero status is logged as "500" rather than "0".
            if (error.getStatus() != 0) {
                log.setStatus(String.valueOf(error.getStatus()));
            } else {
                log.setStatus(String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()));
            }
            // The protocol defaults to "http"; a route filter named RestToGrpc makes it "grpc" and
            // DubboRemoteHttp makes it "dubbo", and whichever comes first in the filter list wins.
            log.setProtocol("http");
            //获取上下路由规则
            Route route=exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            RouteDefinition routeDefinition=this.localRouteDefinitionRepository.routeDefinition(route.getId());
            for(FilterDefinition filter:routeDefinition.getFilters()){
                if(filter.getName().equals("RestToGrpc")){
                    log.setProtocol("grpc");
                    break;
                }
                if(filter.getName().equals("DubboRemoteHttp")){
                    log.setProtocol("dubbo");
                    break;
                }
            }

            // The businessUrl entry comes from the trace map's "responsePoint" value and is added
            // to the header map that is stored as the response header.
            Map<String, String> header = exchange.getResponse().getHeaders().toSingleValueMap();
            header.put("businessUrl", ApiGatewayCache.getTraceMap(request.getId()).get("responsePoint"));
            log.setResponseHeader(header);
            log.setPosition(9);
            log.setType("Response");
            log.setErrorCode(String.valueOf(error.getErrorCode()));
            log.setErrorType(error.getErrorType());
            // requireNonNull fails fast with a NullPointerException if the request has no
            // resolvable HTTP method.
            log.setRequestMethod(Objects.requireNonNull(exchange.getRequest().getMethod()).name());
            log.setGatewayCode(env.getProperty("spring.application.name"));
            String traceId = ApiGatewayCache.getTraceMap(request.getId()).get("TraceId");
            log.setTraceId(traceId);
            log.setUrlCode(ApiGatewayCache.getTraceMap(request.getId()).get("urlCode"));
            log.setCurrentTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
            log.setRequestUrl(exchange.getRequest().getURI().toString());
            String path = ApiGatewayCache.getTraceMap(request.getId()).get("path-%s");
            log.setRequestPath(path);
            log.setRequestQuery(exchange.getRequest().getURI().getQuery());
            log.setRequestHost(exchange.getRequest().getRemoteAddress().toString());


            // Content length is measured in priority order: first the error message's byte count
            // in the platform default charset, then the request's Content-Length header, and
            // finally the "Content-Length" trace entry or "0". For example, the message "timeout"
            // gives "7".
            if (error.getMessage() != null) {
                String message = error.getMessage();
                log.setContentLength(String.valueOf(message.getBytes().length));
            } else if (exchange.getRequest().getHeaders().getContentLength() >= 0) {
                log.setContentLength(String.valueOf(exchange.getRequest().getHeaders().getContentLength()));
            } else {

                if (null != ApiGatewayCache.getTraceMap(request.getId()).get("Content-Length")) {
                    log.setContentLength(ApiGatewayCache.getTraceMap(request.getId()).get("Content-Length"));
                } else {
                    log.setContentLength("0");
                }

            }
            // The logged response body is the same four-field NewError shape the client receives,
            // built here from the error object.
            ApiErrorObject.NewError newError = new ApiErrorObject.NewError();
            newError.setErrorCode(error.getErrorCode());
            newError.setErrorType(error.getErrorType());
            newError.setMessage(error.getMessage());
            newError.setStatus(error.getStatus());
            log.setResponseBody(JsonUtils.toJson(newError));
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("systemCode")) {
                String systemCode = ApiGatewayCache.getTraceMap(request.getId()).get("systemCode");
                log.setSystemCode(systemCode);
            }
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("serviceCode")) {
                String serviceCode = ApiGatewayCache.getTraceMap(request.getId()).get("serviceCode");
                log.setServiceCode(serviceCode);
            }

            // Each optional trace entry is copied when present and explicitly nulled otherwise, so
            // an empty value is what triggers the fallbacks below.
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("ClientId")) {
                log.setClientId(ApiGatewayCache.getTraceMap(request.getId()).get("ClientId"));
            } else {
                log.setClientId(null);
            }

            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For")) {
                log.setClientIp(ApiGatewayCache.getTraceMap(request.getId()).get("X-Forwarded-For"));
            } else {
                log.setClientIp(null);
            }
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("OperationCode")) {
                log.setOperationCode(ApiGatewayCache.getTraceMap(request.getId()).get("OperationCode"));
            } else {
                log.setOperationCode(null);
            }
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("messageId")) {
                log.setMessageId(ApiGatewayCache.getTraceMap(request.getId()).get("messageId"));
            } else {
                log.setMessageId(null);
            }
            if (null != ApiGatewayCache.getTraceMap(request.getId()).get("transactionId")) {
                log.setTransactionId(ApiGatewayCache.getTraceMap(request.getId()).get("transactionId"));
            } else {
                log.setTransactionId(null);
            }

            String requestId = ApiGatewayCache.getTraceMap(request.getId()).get("RequestId");
            // Two identifiers are kept apart: the "X-API-GATEWAY-REQUEST-ID" entry becomes
            // requestId, while the trace's "RequestId" becomes cid.
            final String uuid = ApiGatewayCache.getTraceMap(request.getId()).get("X-API-GATEWAY-REQUEST-ID");
            log.setRequestId(uuid);
            long endTime = System.currentTimeMillis();
            log.setTime(new Date(endTime));
            // The "process_time" entry holds the start time in epoch milliseconds and must parse
            // as a long; e.g. a start of 1000 and an end of 1250 gives a processing time of 250.
            String processTime=ApiGatewayCache.getTraceMap(request.getId()).get("process_time");
            if(StringUtils.isNotEmpty(processTime)){
                log.setProcessTime(endTime-Long.parseLong(processTime));
            }
            // TraceId sits in the MDC only while the log entries are written; it is removed after
            // the trace-node block.
            MDC.put("TraceId", traceId);

            log.setServerId(ApiGatewayCache.serverInfo.getServerName());
            log.setCid(requestId);

            // Without a client id, the client's address is used: the first X-Forwarded-For value,
            // otherwise the remote address with port and leading slash removed, e.g. "/host:51000"
            // becomes "host".
            if (StringUtils.isEmpty(log.getClientId())) {

                String clientIp = "";
                if (request.getHeaders().get("X-Forwarded-For") != null) {
                    clientIp = request.getHeaders().getFirst("X-Forwarded-For");
                } else {
                    clientIp = request.getRemoteAddress().toString();
                    if (clientIp.contains(":")) {
                        clientIp = clientIp.substring(0, clientIp.lastIndexOf(":"));
                    }
                    if (clientIp.startsWith("/") || clientIp.startsWith("\\")) {
                        clientIp = clientIp.substring(1);
                    }
                }

                log.setClientId(clientIp);
            }
            // Without an operation code, the request URI path is logged in its place.
            if (StringUtils.isEmpty(log.getOperationCode())) {
                log.setOperationCode(request.getURI().getPath());
            }

            log.setExType("0");
            log.setResponseStatus(String.valueOf(error.getStatus()));


            // The access log is written before the trace-node decision, so a failure in the block
            // below cannot stop it.
            InterceptorLogWriterFactory.getInstance().write(log);

            // Any failure while building the trace node, including a null global log setting, is
            // printed and swallowed, so the error response still goes out.
            try {
                boolean recordTrace = false;
                // With a LogStorage policy, its recordTrace flag alone decides; otherwise the
                // global setting's traceMessage must equal the STATUS_OPEN code.
                if (Objects.nonNull(logStorage)) {
                    if (logStorage.isRecordTrace()) {
                        recordTrace = true;
                    }
                } else {
                    if (GatewayStatus.STATUS_OPEN.getCode().equals(logSetting.getTraceMessage())) {
                        recordTrace = true;
                    }
                }

                if (recordTrace) {

                    DefaultMadiaInterceptorLog logNode = new DefaultMadiaInterceptorLog();

                    logNode.setMessageId(UUID.randomUUID().toString());
                    logNode.setCid(requestId);
                    logNode.setRequestId(uuid);
                    logNode.setNodeId(getClass().getSimpleName());
                    logNode.setNodeDesc("网关异常");
                    logNode.setNodeName("网关异常节点");
                    // The cause text from handle, already ending in " ; ", comes before the error
                    // message, e.g. "java.io.IOException: reset ; timeout".
                    logNode.setDetail(causes + error.getMessage());
                    logNode.setNodeType("gwendpoint");
                    logNode.setState("failure");


                    //设置扩展属性值
                    NodeExtParam extProperties = new NodeExtParam();

                    String url = ApiGatewayCache.getTraceMap(request.getId()).get("url-%s");
                    // The remote address string is split at its last colon after dropping a
                    // leading slash: "/host:51000" gives ip "host" and port "51000"; with no colon
                    // the whole string is the ip and the port is empty.
                    String host = Objects.requireNonNull(request.getRemoteAddress()).toString();
                    if (host.startsWith("/")) {
                        host = host.substring(1);
                    }
                    String remoteIp = host;
                    String remotePort = "";
                    if (host.contains(":")) {
                        remoteIp = host.substring(0, host.lastIndexOf(":"));
                        remotePort = host.substring(host.lastIndexOf(":") + 1);
                    }
                    extProperties.setUri(url);
                    extProperties.setIp(remoteIp);
                    extProperties.setPort(remotePort);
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
            MDC.remove("TraceId");


        }
    }

    /**
     * The response's content type is copied onto the exchange before writing, so the outgoing
     * headers carry the JSON media type chosen in renderErrorResponse.
     */
    private Mono<? extends Void> write(ServerWebExchange exchange,
                                       ServerResponse response) {

        exchange.getResponse().getHeaders().setContentType(response.headers().getContentType());
        return response.writeTo(exchange, new ResponseContext());
    }

    /**
     * An inner (non-static) class, so each call reads the handler's current writer and resolver
     * lists, including any replaced through the setters.
     */
    private class ResponseContext implements ServerResponse.Context {
        @Override
        public List<HttpMessageWriter<?>> messageWriters() {
            return GatewayExceptionHandler.this.messageWriters;
        }

        @Override
        public List<ViewResolver> viewResolvers() {
            return GatewayExceptionHandler.this.viewResolvers;
        }

    }

    /**
     * A field initializer, so it is set at construction even though it appears after the methods
     * that use it.
     */
    private BusinessMessageVerification verification = new ExDictBusinessMessageVerification();

    /**
     * Copies status, code, type and message from a plugin exception and adds the gateway host;
     * handle uses it for plugin and Sentinel flow/degrade exceptions.
     */
    public ApiErrorObject setErrorObjectValue(GatewayPluginException gatewayPluginException, String gatewayHost) {
        ApiErrorObject error = new ApiErrorObject();
        error.setStatus(gatewayPluginException.getResponseCode());
        error.setErrorCode(gatewayPluginException.getErrorCode());
        error.setErrorType(gatewayPluginException.getErrorType());
        error.setMessage(gatewayPluginException.getMessage());
        error.setGatewayHost(gatewayHost);
        return error;
    }

}
