/*
 * Runs the configured request security checks and stops a request at the first check that flags
 * it. gatewaySecurityCheck looks up the SecuritySetting from the cache and skips every check when
 * none is stored. check then runs the checks in a fixed order. A blocking check runs its filter
 * only when its status equals the open code. When the filter reports a hit, the check tags the
 * shared AccessLog with the error name, hands it to writeSecurityLog, and throws that error's
 * runtime exception, so no later check runs. The HSTS and X-Frame-Options checks only pass the
 * response to their filters and never throw here.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.log.AccessLog;
import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

@Component
public class ApiGatewaySecurityFilter {
    /**
     * The logger name is prefixed with "api.gateway.trace.", so logging configuration can route
     * these security entries by that name apart from ordinary class loggers.
     */
    private final Logger traceLogger = LoggerFactory.getLogger("api.gateway.trace." + ApiGatewaySecurityFilter.class.getName());

    /**
     * Each injected filter backs one check method below; the matching status field on
     * SecuritySetting decides whether that filter is consulted for a request.
     */
    @Autowired
    SqlSecurityFilter sqlSecurityFilter;
    @Autowired
    CommandSecurityFilter commandSecurityFilter;

    @Autowired
    CsrfSecurityFilter csrfSecurityFilter;
    @Autowired
    FileReadSecurityFilter fileReadSecurityFilter;
    @Autowired
    FileCatalogFilter fileCatalogFilter;

    @Autowired
    FileUploadFilter fileUploadFilter;

    @Autowired
    HttpSecurityFilter httpSecurityFilter;

    @Autowired
    SdosSecurityFilter sdosSecurityFilter;
    @Autowired
    TranceSecurityFilter tranceSecurityFilter;

    @Autowired
    XFrameOptionsFilter xFrameOptionsFilter;
    @Autowired
    XssSecurityFilter xssSecurityFilter;

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Autowired
    private Environment env;
    /**
     * The body string comes from the caller and is scanned as text. Any exception thrown by a
     * check propagates out of this method to the caller.
     */
    public void gatewaySecurityCheck(ServerWebExchange exchange, String body) {
        SecuritySetting setting = ApiGatewayCache.getGatewaySecuritySettingMap().get(keyGenerator.gatewaySecuritySettingPattern());

        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        //开启安全策略
        if (setting != null){
            check(request, response, body, setting);
        }
    }

    private void check(ServerHttpRequest request, ServerHttpResponse response, String body, SecuritySetting setting){
        // The trace id is read here on the request thread because MDC is thread-local, and
        // writeSecurityLog may run on another thread where the value would not be set.
        String traceId = MDC.get("TraceId");
        AccessLog logEntity = AccessLog.getLog();
        MediaType contentType = request.getHeaders().getContentType();
        // The whole content type string is searched, so a header such as "multipart/form-data;
        // boundary=xyz" still matches.
        if (contentType != null && contentType.toString().contains(MediaType.MULTIPART_FORM_DATA_VALUE)) {
            // The upload check runs first and sees the raw body. Only after it passes is the body
            // emptied, so every later check and any log entry they write get an empty string
            // instead of the multipart content.
            checkFileUploadSecurity(request, body, setting, logEntity, traceId);
            body = "";
        }
        //命令注入
        checkCommandSecurity(request, body, setting, logEntity, traceId);
        //SQL注入
        checkSqlSecurity(request, body, setting, logEntity, traceId);
        //文件读取
        checkFileReadSecurity(request, body, setting, logEntity, traceId);
        //文件目录操作
        checkFileCatalogSecurity(request, body, setting, logEntity, traceId);
        //CSRF攻击
        checkCsrfSecurity(request, body, setting, logEntity, traceId);
        //hsts
        checkHttpSecurity(request, response, body, setting, logEntity, traceId);
        //SDOS攻击
        checkSdosSecurity(request, body, setting, logEntity, traceId);
        //trace请求
        checkTranceSecurity(request, body, setting, logEntity, traceId);
        // Xframeoptions
        checkXFrameOptionsSecurity(request, response, body, setting, logEntity, traceId);
        // Xss
        checkXssSecurity(request, body, setting, logEntity, traceId);
    }

    private void checkXssSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //xss攻击
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getXssStauts()) && xssSecurityFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.REFLECTIVE_XSS_ATTACK_ERROR.name());
            // Calling through the bean from the application context, rather than through this,
            // lets any Spring @Async proxy apply; a direct self-call would skip the proxy and log
            // on the calling thread.
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            // Throwing here ends check, so checks placed after this one never run for the request.
            throw GatewayErrorCode.REFLECTIVE_XSS_ATTACK_ERROR.runtimeException();
        }
    }

    private void checkXFrameOptionsSecurity(ServerHttpRequest request, ServerHttpResponse response, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //XframeOptions
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getXoptionsStauts())) {
            // No result is checked here: the filter receives the response and cannot block the
            // request from this method.
            xFrameOptionsFilter.filter(request, response, body, setting);
        }
    }

    private void checkTranceSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //trace请求
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getTraceStauts()) && tranceSecurityFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.TRACE_REQUEST_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.TRACE_REQUEST_ERROR.runtimeException();
        }
    }

    private void checkSqlSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //SQL注入
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getSqlStauts()) && sqlSecurityFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.SQL_INJECTION_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.SQL_INJECTION_ERROR.runtimeException();
        }
    }

    private void checkSdosSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //SDOS攻击
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getSdosStauts()) && sdosSecurityFilter.requestFilter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.SDOS_ATTACK_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.SDOS_ATTACK_ERROR.runtimeException();
        }
    }

    private void checkHttpSecurity(ServerHttpRequest request, ServerHttpResponse response, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //hsts
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getHstsStauts())) {
            // Like the X-Frame-Options check, this only hands the response to its filter and never
            // raises an error.
            httpSecurityFilter.filter(request, response, body, setting);
        }
    }

    private void checkFileUploadSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //文件上传
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getFileUploadStauts()) && fileUploadFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.FILE_UPLOAD_SECURITY_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            // The file name for the error message is read from MDC under the key "filename=";
            // MDC.get returns null when nothing was put under that key on this thread.
            String fileName = MDC.get("filename=");
            throw GatewayErrorCode.FILE_UPLOAD_SECURITY_ERROR.runtimeException(fileName);
        }
    }

    private void checkFileReadSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //文件读取
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getFileDownloadStauts()) && fileReadSecurityFilter.filter(request, body)) {
            logEntity.setType(GatewayErrorCode.FILE_READ_SECURITY_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.FILE_READ_SECURITY_ERROR.runtimeException();
        }
    }

    private void checkFileCatalogSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //文件目录操作
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getFileCatalogStauts()) && fileCatalogFilter.filter(request, body)) {
            logEntity.setType(GatewayErrorCode.FILE_CATALOG_SECURITY_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.FILE_CATALOG_SECURITY_ERROR.runtimeException();
        }
    }

    private void checkCsrfSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //CSRF攻击
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getCsrfStauts()) && csrfSecurityFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.CSRF_ATTACK_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.CSRF_ATTACK_ERROR.runtimeException();
        }
    }

    private void checkCommandSecurity(ServerHttpRequest request, String body, SecuritySetting setting, AccessLog logEntity, String traceId) {
        //命令注入
        if (GatewayStatus.STATUS_OPEN.getCode().equals(setting.getCommandStauts()) && commandSecurityFilter.filter(request, body, setting)) {
            logEntity.setType(GatewayErrorCode.COMMAND_INJECTION_ERROR.name());
            ApplicationBeanUtils.getBean(ApiGatewaySecurityFilter.class).writeSecurityLog(request, logEntity, body, traceId);
            throw GatewayErrorCode.COMMAND_INJECTION_ERROR.runtimeException();
        }
    }

    /**
     * Runs on the executor named gatewayExecutor when invoked through the Spring proxy, which is
     * how every check in this class calls it.
     */
    @Async("gatewayExecutor")
    public void writeSecurityLog(ServerHttpRequest request, AccessLog logEntity, String body, String traceId) {
        // A new SimpleDateFormat is created per call because instances of that class are not
        // thread-safe, and asynchronous calls could otherwise share one.
        logEntity.setCurrentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        logEntity.setGatewayCode(env.getProperty("spring.application.name"));
        // requireNonNull throws a NullPointerException when the request has no method or no remote
        // address, so no entry is logged in that case.
        logEntity.setRequestMethod(Objects.requireNonNull(request.getMethod()).name());
        logEntity.setTime(new Date());
        logEntity.setTraceId(traceId);
        logEntity.setRequestQuery(request.getURI().getQuery());
        Map headers = request.getHeaders();
        logEntity.setRequestHeaders(headers);
        logEntity.setRequestPath(request.getURI().getPath());
        logEntity.setRequestHost(Objects.requireNonNull(request.getRemoteAddress()).toString());
        logEntity.setRequestUrl(request.getURI().toString());
        logEntity.setRequestBody(body);
        // Each blocked request becomes one JSON line at error level, built from the AccessLog
        // after all fields above are set.
        traceLogger.error(JsonUtils.toJson(logEntity));
    }
}
