/*
 * Turns gateway errors into outgoing notifications sent through ExceptionNotification, along two
 * paths. The four-argument gatewayExceptionNotify, pluginExceptionNotify and otherExceptionNotify
 * build an AlertMessage and post it via invoke, wrapped under the key alertMessage.
 * apiExceptionNotify, the five-argument gatewayExceptionNotify and gatewayOtherExceptionNotify
 * build an AlarmMessageModel with a string parameter map and post it via invokeAlarm. Server
 * details come from the static ApiGatewayCache.serverInfo. Depending on the method, sending is
 * filtered by AlarmStaticsUtil throttling and by the security alarm configuration in
 * ApiGatewayCache. Every notify method is marked to run on the gatewayExecutor executor.
 */
package com.peldelia.gateway.core.exception;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.ApiErrorObject;
import com.peldelia.gateway.core.model.ServerInfo;
import com.peldelia.gateway.core.model.alert.AlarmMessageModel;
import com.peldelia.gateway.core.model.alert.AlarmType;
import com.peldelia.gateway.core.model.alert.AlertMessage;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigInfo;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigRelation;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ExceptionService {

    private static final String RULE_1 = "1"; //错误码大于9100的错误及其他系统异常
    private static final String RULE_2 = "2"; //插件出现的错误
    private static final String RULE_3 = "3"; //错误码不大于9100的错误

    private static final String GATEWAY_EXCEPTION = "GatewayRuntimeException";
    private static final String GATEWAY_PLUGIN_EXCEPTION = "GatewayRuntimePluginException";

    @Autowired
    private ExceptionNotification exceptionNotification;

    /**
     * Supplies spring.application.name as the gateway code; Environment.getProperty gives null if
     * it is not set.
     */
    @Autowired
    private Environment env;

    @Async("gatewayExecutor")
    public void gatewayExceptionNotify(ApiErrorObject error,String exceptionType,String api,String requestId){
        if ("TEMPORARY_TOKEN_VERIFICATION_FAILED".equals(error.getErrorType())){
            return;
        }
        AlertMessage alertMessage = new AlertMessage();
        alertMessage.setGatewayHost(error.getGatewayHost());
        int errorCode = error.getErrorCode();
        // The 9100 boundary belongs to rule 3: code 9100 gives "3" and 9101 gives "1".
        if (errorCode <= 9100){
            alertMessage.setRuleType(RULE_3);
        }else{
            alertMessage.setRuleType(RULE_1);
        }
        alertMessage.setServerName(ApiGatewayCache.serverInfo.getServerName());

        alertMessage.setApi(api);
        alertMessage.setCid(requestId);

        // setMessage fills the error code, gateway code, details text, target type, server name
        // (again) and alert time. It takes api and cid as arguments rather than reading them back
        // from the message.
        setMessage(error,alertMessage,exceptionType,api,requestId);

        // The body is a map with the single key alertMessage rather than the bare message.
        Map<String, AlertMessage> map = new LinkedHashMap<>();
        map.put("alertMessage",alertMessage);
        exceptionNotification.invoke(map);
    }

    @Async("gatewayExecutor")
    public void apiExceptionNotify(ApiErrorObject error, String exceptionType, String api, String requestId, String clientId) {
        // A null or empty api returns before the throttle is consulted, so it does not use up the
        // window for its exception type.
        if (StringUtils.isEmpty(api)) {
            return;
        }

        // Throttled by exception type to at most one alarm per type every 10 seconds. The throttle
        // map is shared in AlarmStaticsUtil with the error-code keys used by
        // gatewayOtherExceptionNotify.
        if (!AlarmStaticsUtil.allowAlarm(exceptionType)) {
            return;
        }

        AlarmMessageModel alarmMessage = new AlarmMessageModel();
        alarmMessage.setTitle("企业服务总线告警");
        alarmMessage.setOperationCode(api);
        alarmMessage.setClientId(clientId);
        alarmMessage.setType(AlarmType.API_EXCEPTION);
        alarmMessage.setCid(requestId);
        //获取server 相关信息
        ServerInfo serverInfo = ApiGatewayCache.serverInfo;
        // Formatted in the JVM's default time zone, with milliseconds.
        String dateTime = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");

        Map<String, String> param = new HashMap<>();
        param.put("serverId", serverInfo.getServerName());
        param.put("serverIp", serverInfo.getServerIp());
        param.put("serverPort", serverInfo.getServerPort());
        param.put("message", error.getMessage());
        param.put("datetime", dateTime);
        //告警类型
        param.put("alarmType", "tx.service.failed");

        // The param map carries the server identity, error message, timestamp and the fixed alarm
        // type tx.service.failed.
        alarmMessage.setParam(param);

        exceptionNotification.invokeAlarm(alarmMessage);
    }

    /**
     * Unlike the four-argument overload, this one sends an AlarmMessageModel and is not throttled.
     * It goes out only when the SECURITY_ALARM configuration lists the error type among its
     * security codes, and each missing piece of configuration along the way ends the call quietly.
     */
    @Async("gatewayExecutor")
    public void gatewayExceptionNotify(ApiErrorObject error,String exceptionType,String api,String requestId,String ruleType){
        String apiErrorObjectErrorType = error.getErrorType();
        //认证未通过的不告警
        if ("TEMPORARY_TOKEN_VERIFICATION_FAILED".equals(apiErrorObjectErrorType)){
            return;
        }
        //获取指定告警类型
        ESBAlarmConfigRelation esbAlarmConfigRe = ApiGatewayCache.getEsbAlarmConfigRelation(AlarmType.SECURITY_ALARM.name());
        //告警配置为空
        if(Objects.isNull(esbAlarmConfigRe)){
            return;
        }
        // The config map key is the relation's alarm type and alarm id joined as strings with no
        // separator; for example, type A and id 12 give A12.
        ESBAlarmConfigInfo alarmConfigInfo = ApiGatewayCache.getAlarmConfigInfoMap().get(esbAlarmConfigRe.getAlarmType()+esbAlarmConfigRe.getAlarmId());
        //告警配置信息为空
        if(Objects.isNull(alarmConfigInfo)){
            return;
        }
        //判断 告警配置的异常错误码中是否包含当前异常
        List<String> securityCode = alarmConfigInfo.getAlarmConfig().getSecurityCode();
        // Matching is on the error type name, not the numeric error code, and a null list sends
        // nothing.
        if(securityCode == null || !securityCode.contains(apiErrorObjectErrorType)){
            return;
        }
        AlarmMessageModel alarmMessage = new AlarmMessageModel();
        alarmMessage.setTitle("网关异常告警");
        alarmMessage.setOperationCode(api);
        alarmMessage.setType(AlarmType.SECURITY_ALARM);
        alarmMessage.setCid(requestId);
        //获取server 相关信息
        ServerInfo serverInfo = ApiGatewayCache.serverInfo;
        // This path also sets the server group id, which apiExceptionNotify leaves unset.
        alarmMessage.setServerGroupId(serverInfo.getServerGroupId());
        String dateTime = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
        Map<String, String> param = new HashMap<>();
        param.put("serverId", serverInfo.getServerName());
        param.put("serverIp", serverInfo.getServerIp());
        param.put("serverPort", serverInfo.getServerPort());
        param.put("message", error.getMessage());
        param.put("datetime", dateTime);
        param.put("exceptionType",exceptionType);
        // The numeric error code travels as text; for example, 9101 becomes "9101".
        param.put("errorCode",error.getErrorCode()+"");
        param.put("errorType",apiErrorObjectErrorType);
        param.put("ruleType",ruleType);
        //告警类型
        param.put("alarmType", "gatewayAlarm");
        alarmMessage.setParam(param);
        exceptionNotification.invokeAlarm(alarmMessage);
    }

    /**
     * Always rule type 2. Calling setMessage before setCid and setApi makes no difference, because
     * setMessage sets neither.
     */
    @Async("gatewayExecutor")
    public void pluginExceptionNotify(ApiErrorObject error,String exceptionType,String api,String requestId){
        AlertMessage alertMessage = new AlertMessage();
        alertMessage.setGatewayHost(error.getGatewayHost());
        alertMessage.setRuleType(RULE_2);
        alertMessage.setServerName(ApiGatewayCache.serverInfo.getServerName());
        setMessage(error,alertMessage,exceptionType,api,requestId);
        alertMessage.setCid(requestId);
        alertMessage.setApi(api);

        Map<String, AlertMessage> map = new LinkedHashMap<>();
        map.put("alertMessage",alertMessage);
        exceptionNotification.invoke(map);
    }

    /**
     * Builds the message directly instead of through setMessage. The error code is the name of
     * GatewayErrorCode.SYSTEM_EXCEPTION, the text is the throwable's raw message, and the target
     * type is its simple class name, for example NullPointerException.
     */
    @Async("gatewayExecutor")
    public void otherExceptionNotify(Throwable throwable,String host,String api,String requestId){
        AlertMessage alertMessage = new AlertMessage();
        alertMessage.setGatewayHost(host);
        alertMessage.setRuleType(RULE_1)
                .setErrorCode(GatewayErrorCode.SYSTEM_EXCEPTION.name())
                .setGatewayCode(env.getProperty("spring.application.name"))
                .setAlertMsg(throwable.getMessage())
                .setTargetType(throwable.getClass().getSimpleName())
                .setAlertTime(new Date());
        alertMessage.setServerName(ApiGatewayCache.serverInfo.getServerName());

        alertMessage.setApi(api);
        alertMessage.setCid(requestId);

        Map<String, AlertMessage> map = new LinkedHashMap<>();
        map.put("alertMessage",alertMessage);
        exceptionNotification.invoke(map);
    }

    /**
     * The throttle runs first, keyed by error code, so a call later dropped by the configuration
     * checks still uses up that code's 10-second window.
     */
    @Async("gatewayExecutor")
    public void gatewayOtherExceptionNotify(Throwable throwable,String errorCode,String operationCode,String cid){
        //进行指定时间内 告警次数控制
        if(!AlarmStaticsUtil.allowAlarm(errorCode)){
            return;
        }
        //获取指定告警类型
        ESBAlarmConfigRelation esbAlarmConfigRe = ApiGatewayCache.getEsbAlarmConfigRelation(AlarmType.SECURITY_ALARM.name());
        //告警配置为空
        if(Objects.isNull(esbAlarmConfigRe)){
            return;
        }
        ESBAlarmConfigInfo alarmConfigInfo = ApiGatewayCache.getAlarmConfigInfoMap().get(esbAlarmConfigRe.getAlarmType()+esbAlarmConfigRe.getAlarmId());
        //告警配置信息为空
        if(Objects.isNull(alarmConfigInfo)){
            return;
        }
        //判断 告警配置的异常错误码中是否包含当前异常
        List<String> securityCode = alarmConfigInfo.getAlarmConfig().getSecurityCode();
        // Here the security code list is matched against the errorCode argument itself.
        if(securityCode == null || !securityCode.contains(errorCode)){
            return;
        }
        AlarmMessageModel alarmMessage = new AlarmMessageModel();
        alarmMessage.setTitle("接口异常");
        alarmMessage.setOperationCode(operationCode);
        alarmMessage.setType(AlarmType.SECURITY_ALARM);
        alarmMessage.setCid(cid);
        //获取server 相关信息
        ServerInfo serverInfo = ApiGatewayCache.serverInfo;
        alarmMessage.setServerGroupId(serverInfo.getServerGroupId());
        String dateTime = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
        Map<String, String> param = new HashMap<>();
        param.put("serverId", serverInfo.getServerName());
        param.put("serverIp", serverInfo.getServerIp());
        param.put("serverPort", serverInfo.getServerPort());
        param.put("message", throwable.getMessage());
        param.put("datetime", dateTime);
        param.put("errorCode",errorCode);
        param.put("ruleType",RULE_1);
        alarmMessage.setParam(param);
        exceptionNotification.invokeAlarm(alarmMessage);
    }

    /**
     * Public, and also called by the alert-path methods above. The fluent setters chain on the
     * message, which is changed in place and not returned.
     */
    public void setMessage(ApiErrorObject apiErrorObject,AlertMessage alertMessage,String exceptionType,String operationCode,String cid){
        alertMessage.setErrorCode(apiErrorObject.getErrorType())
                .setGatewayCode(env.getProperty("spring.application.name"))
                .setAlertMsg(getDetails(apiErrorObject,operationCode,cid))
                .setTargetType(exceptionType)
                .setServerName(ApiGatewayCache.serverInfo.getServerName())
                .setAlertTime(new Date());
    }

    /**
     * If either the operation code or the cid is missing, the transaction line is left out of the
     * details. The "HH" in the pattern is a 24-hour clock.
     */
    private String getDetails(ApiErrorObject apiErrorObject,String operationCode,String cid){
        if (operationCode == null || cid == null)
            return "时间：【" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + "】\r\n" +
                    "异常：" + apiErrorObject.getMessage();
        // The full form has three CRLF-separated lines: the bracketed time with milliseconds, a
        // transaction line with CID and OperationCode, and the exception message.
        return "时间：【"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + "】\r\n" +
                "交易：【CID：" + cid + ",OperationCode：" + operationCode +"】\r\n" +
                "异常：" + apiErrorObject.getMessage();
    }
}
