/*
 * Periodically samples this gateway process's CPU, memory and process count, writes them as a
 * systemResource record, and raises CPU or memory alarms when configured thresholds are passed.
 * collect is the entry point: it checks the cached gateway status, fills a SystemResource from
 * SystemUtil and the OSHI monitor, runs monitorJudgment, then hands the record to the inherited
 * logWriter. Memory strings from OSHI pass through convertToMB to become numbers. monitorJudgment
 * reads the resource-alarm configuration from ApiGatewayCache and, for each enabled check over its
 * threshold, builds an AlarmMessageModel and sends it through ExceptionNotification.
 */
package com.peldelia.gateway.controller;

import com.aizuda.monitor.OshiMonitor;
import com.peldelia.esb.server.elasticsearch.log.model.SystemResource;
import com.peldelia.esb.server.elasticsearch.util.Util;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.config.Enable;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.exception.AlarmStaticsUtil;
import com.peldelia.gateway.core.exception.ExceptionNotification;
import com.peldelia.gateway.core.model.GatewayInfo;
import com.peldelia.gateway.core.model.ServerInfo;
import com.peldelia.gateway.core.model.alert.AlarmMessageModel;
import com.peldelia.gateway.core.model.alert.AlarmType;
import com.peldelia.gateway.core.model.alert.AlertMessage;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigInfo;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigRelation;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.SystemUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemResourceCollector extends BaseCollector {

    private static final Logger logger = LoggerFactory.getLogger(SystemResourceCollector.class);

    /**
     * Bytes per MB: 1024 × 1024 = 1,048,576.
     */
    private static final BigDecimal BYTE_TO_MB_DIVISOR = new BigDecimal(1024 * 1024);

    @Autowired
    private RedisKeyGenerator keyGenerator;
    @Autowired
    private ExceptionNotification exceptionNotification;

    @Resource
    private OshiMonitor oshiMonitor;

    /**
     * Held as text and parsed with Integer.parseInt in collect, so a non-numeric value fails that
     * cycle inside the catch.
     */
    @Value("${server.port}")
    private String port;

    public static final String TARGET_TYPE_CPU = "CpuInfoSysPercent";

    public static final String TARGET_TYPE_MEMORY = "MemoryInfoUserPercent";

    @Value("${spring.application.name}")
    private String gatewayCode;

    /**
     * The placeholder has no default, so the interval property must be set; the value is passed to
     * BaseCollector.
     */
    public SystemResourceCollector(@Value("${esb.collector.global.intervalTime}") int intervalTime) {
        super(intervalTime);
        logger.info("system resource collector init success.");
    }

    @Override
    public void collect() {

        try {
            // The gateway record is looked up by the key from keyGenerator; collection continues
            // only when that record exists and its status equals the STATUS_CLOSE code, otherwise
            // the cycle ends with nothing logged or written.
            GatewayInfo gatewayInfo = ApiGatewayCache.getGatewayInfoMap().get(keyGenerator.gatewayInfoPattern());
            if (gatewayInfo == null || !GatewayStatus.STATUS_CLOSE.getCode().equals(gatewayInfo.getStatus())) {
                return;
            }

            logger.info("start collect");
            SystemResource systemResource = new SystemResource();
            systemResource.setCpuUsage(SystemUtil.getProcessCpuUsagePercent());
            systemResource.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSs"));
            systemResource.setProcessNum(SystemUtil.getProcessNum());

            // OSHI reports these as text with a unit suffix, so each value goes through
            // convertToMB before being stored as a number.
            String totalMemory = oshiMonitor.getJvmInfo().getJvmTotalMemory();
            String memoryMaxUsage = oshiMonitor.getJvmInfo().getMaxMemory();
            String memoryUsage = oshiMonitor.getJvmInfo().getUsedMemory();

            systemResource.setTotalMemory(convertToMB(totalMemory));
            systemResource.setMemoryMaxUsage(convertToMB(memoryMaxUsage));
            systemResource.setMemoryUsage(convertToMB(memoryUsage));

            systemResource.setServerId(ApiGatewayCache.serverInfo.getServerName());
            systemResource.setServerIp(ApiGatewayCache.serverInfo.getServerIp());
            systemResource.setServerPort(Integer.parseInt(port));

            // Replaces the timestamp set earlier, so the stored value uses this pattern and is
            // taken after the memory and server fields are filled.
            systemResource.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
            logger.info("systemResource:" +  systemResource.getServerId()  + " "  +
                    systemResource.getServerIp() +" "+ systemResource.getServerPort() +" "+ systemResource.getTimestamp() +" "
                       + systemResource.getCpuUsage() +" "+ systemResource.getTotalMemory() +" "+
                    systemResource.getMemoryMaxUsage() +" "+ systemResource.getMemoryUsage());
            // Alarm checks run before the record is written, so an exception thrown there skips
            // the write for this cycle; the success log below is printed whether or not an alarm
            // was sent.
            monitorJudgment(ApiGatewayCache.serverInfo.getServerIp(),port);
            logger.info("send alarm success");
            // logWriter comes from BaseCollector; when it is null the sample is only logged.
            if (logWriter != null) {
                logWriter.write("systemResource", systemResource);
            }
            logger.info("collect success ");
        } catch (Exception e) {
            // Any failure, including a null or malformed memory string, ends only this cycle and
            // is not rethrown.
            logger.error("system  collect resource error" ,e);
            e.printStackTrace();
        }

    }

    /**
     * Suffixes are tested from MB upward through the large units, then "KB" before "B", since
     * "MB", "GB" and "KB" all end in "B"; moving the byte branch earlier would catch them. The
     * number before the suffix is scaled by powers of 1024, e.g. "1.5GB" gives 1.5 × 1024 = 1536.0
     * and "512KB" gives 0.5. A string with none of these suffixes returns 0.0; null throws on
     * endsWith, and a non-numeric prefix throws NumberFormatException.
     */
    private Double convertToMB (String preMemory) {
        Double resMemory = 0d;
        if (preMemory.endsWith("MB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("MB")));
        } else if (preMemory.endsWith("GB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("GB")))* 1024;
        } else if (preMemory.endsWith("TB")){
            //转换成MB
            resMemory =Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("TB")))* 1024 * 1024;
        } else if (preMemory.endsWith("PB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("PB")))* 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("EB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("EB")))* 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("ZB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("ZB")))* 1024 * 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("YB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("YB")))* 1024 * 1024 * 1024 * 1024 * 1024 *1024;
        } else if (preMemory.endsWith("BB")){
            //转换成MB
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("BB")))* 1024 * 1024 * 1024 * 1024 * 1024 * 1024 *1024;
        } else if(preMemory.endsWith("KB")){
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("KB"))) / 1024;
        } else if (preMemory.endsWith("B")){
            // A bare byte count is divided twice by 1024, so "2097152B" gives 2.0.
            resMemory = Double.valueOf(preMemory.substring(0 , preMemory.lastIndexOf("B")))/ 1024 / 1024;
        } else if (preMemory.endsWith("b")){
            // Lowercase "b" is handled like "B", so "1048576b" gives 1.0.
            resMemory = Double.valueOf(preMemory.substring(0 , preMemory.lastIndexOf("b")))/ 1024 / 1024;
        }
       return resMemory;
    }

    private void monitorJudgment(String ip, String port) {
        // The relation is keyed by RESOURCE_ALARM; the config itself is keyed by the relation's
        // alarm type concatenated with its alarm id. A missing relation, a missing config or
        // Enable.OFF ends the check with no alarm.
        ESBAlarmConfigRelation relation = ApiGatewayCache.getEsbAlarmConfigRelation(AlarmType.RESOURCE_ALARM.name()) ;
        if (Objects.isNull(relation)) {
            return;
        }
        ESBAlarmConfigInfo alarmConfigInfo = ApiGatewayCache.getAlarmConfigInfoMap().get(relation.getAlarmType() + relation.getAlarmId());
        if (Objects.isNull(alarmConfigInfo) || alarmConfigInfo.getEnable() == Enable.OFF) {
            return;
        }

        // Thresholds are whole percentages compared against the scaled rates below.
        int cpuThreshold = alarmConfigInfo.getAlarmConfig().getCpuThreshold();
        boolean cpuAlarm = alarmConfigInfo.getAlarmConfig().isCpuAlarm();// 获得对应的信息
        int memThreshold = alarmConfigInfo.getAlarmConfig().getMemoryThreshold();
        boolean memoryAlarm = alarmConfigInfo.getAlarmConfig().isMemoryAlarm();
        if (cpuAlarm) {
            double cpuSystemPercent = oshiMonitor.getCpuInfo().getSystemPercent();
            // The system CPU fraction is scaled to a percentage, e.g. 0.85 becomes 85.0, which
            // exceeds a threshold of 80; allowAlarm("cpu") is consulted only after the threshold
            // test passes, because && short-circuits.
            double cpuRate = cpuSystemPercent * 100;// 获得到当前的cpu信息
            //判断是否超出阈值
            if (isOverThreshold(cpuThreshold, cpuRate) && AlarmStaticsUtil.allowAlarm("cpu")) {
                ServerInfo serverInfo = ApiGatewayCache.serverInfo;
                String format = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss.SSS");
                Map<String, String> param = new HashMap<>();
                param.put("serverId",serverInfo.getServerName());
                param.put("serverIp",serverInfo.getServerIp());
                param.put("serverPort",serverInfo.getServerPort());
                param.put("threshold",String.valueOf(cpuThreshold));
                param.put("usedPercent",String.valueOf(cpuRate));
                param.put("alarmType","global.cpu.alarm");
                param.put("datetime",format);
                // The parameter map carries server identity, threshold, measured percent and time;
                // "CPU" marks the resource type inside the RESOURCE_ALARM message.
                AlarmMessageModel alertMessage = createAlarmMessage("CPU", "CPU使用率告警", param);
                sendMonitorMessage(alertMessage);
            }
        }

        if (memoryAlarm) {
            // Memory use is also a fraction scaled to percent; the used amount from OSHI is text
            // and goes through convertToMB only when an alarm is built, gated by
            // allowAlarm("memoryAlarm").
            double memUsePercent = oshiMonitor.getMemoryInfo().getUsePercent();
            double useRate = memUsePercent * 100;
            String memoryUsage = oshiMonitor.getMemoryInfo().getUsed();
            if (isOverThreshold(memThreshold, useRate) && AlarmStaticsUtil.allowAlarm("memoryAlarm")) {
                ServerInfo serverInfo = ApiGatewayCache.serverInfo;
                String format = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss.SSS");
                Map<String, String> param = new HashMap<>();
                param.put("serverId",serverInfo.getServerName());
                param.put("serverIp",serverInfo.getServerIp());
                param.put("serverPort",serverInfo.getServerPort());
                param.put("threshold",String.valueOf(memThreshold));
                param.put("usedPercent",String.valueOf(useRate));
                param.put("memoryUsage",String.valueOf(convertToMB(memoryUsage)));
                param.put("alarmType","global.memory.alarm");
                param.put("datetime",format);
                AlarmMessageModel alertMessage = createAlarmMessage("Memory", "内存使用告警", param);
                sendMonitorMessage(alertMessage);
            }
        }
    }

    /**
     * Every message built here has type RESOURCE_ALARM; resourceAlarmType ("CPU" or "Memory")
     * tells the two checks apart, and server name and group come from the cached server info.
     */
    private AlarmMessageModel createAlarmMessage(String resourceAlarmType, String title, Map<String,  String> param) {
        AlarmMessageModel message = new AlarmMessageModel();
        message.setType(AlarmType.RESOURCE_ALARM);
        message.setTitle(title);
        message.setParam(param);
        message.setResourceAlarmType(resourceAlarmType);
        message.setServerName(ApiGatewayCache.serverInfo.getServerName());
        message.setServerGroupId(ApiGatewayCache.serverInfo.getServerGroupId());
        return message;
    }

    /**
     * Fills an AlertMessage with serverName as gateway code, exceptionType as error code, host as
     * gateway host, the current time and rule type "0".
     */
    private AlertMessage createMonitorMessage(String exceptionType,String host,String serverName,String msg) {
        AlertMessage monitorMessage = new AlertMessage();

        //网关标识
        monitorMessage.setGatewayCode(serverName);
        //规则类型
        monitorMessage.setRuleType("0");
        //告警时间
        monitorMessage.setAlertTime(new Date());
        //错误代码
        monitorMessage.setErrorCode(exceptionType);
        //告警消息
        monitorMessage.setAlertMsg(msg);
        monitorMessage.setGatewayHost(host);
        return monitorMessage;
    }

    /**
     * Strictly greater: a rate equal to the threshold, e.g. 80.0 against 80, does not alarm.
     */
    public boolean isOverThreshold(int threshold ,double info) {
        return info > threshold;
    }

    private void sendMonitorMessage(AlarmMessageModel message) {
        // Delivery is delegated entirely to ExceptionNotification.invokeAlarm.
        exceptionNotification.invokeAlarm(message);
    }

}
