/*
 * Periodically records a systemThread sample for this gateway node: the JVM's live thread count,
 * fixed pool-size figures, server identity and a timestamp, passed to the inherited logWriter. It
 * applies the same cached gateway-status gate as the resource collector, and getCurrentDatetime
 * supplies the timestamp.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.GatewayInfo;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemThreadCollector extends BaseCollector {

    private static final Logger logger = LoggerFactory.getLogger(SystemThreadCollector.class);

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Value("${server.port}")
    private String port;

    /**
     * The placeholder carries a default after the colon, used when the interval property is unset.
     */
    public SystemThreadCollector(@Value("${esb.collector.global.intervalTime: 1000}") int intervalTime) {
        super(intervalTime);
        logger.info("system thread collector init success.");
    }

    @Override
    public void collect() {
        try {
            GatewayInfo gatewayInfo = ApiGatewayCache.getGatewayInfoMap().get(keyGenerator.gatewayInfoPattern());
            // Sampling proceeds only when the cached gateway record exists and its status equals
            // the STATUS_CLOSE code.
            if (gatewayInfo == null
                    || !GatewayStatus.STATUS_CLOSE.getCode().equals(gatewayInfo.getStatus())) {
                return;
            }

            SystemThread systemThread = new SystemThread();
            // getAllThreadIds returns the ids of live threads in the whole JVM, so this counts
            // every thread, not one pool.
            systemThread.setActiveThreadSize(
                    ManagementFactory.getThreadMXBean().getAllThreadIds().length);
            // Core, max and pool sizes are fixed values, not read from any executor.
            systemThread.setCoreThreadSize(10);
            systemThread.setMaxThreadSize(20);
            systemThread.setPoolSize(10);
            systemThread.setServerId(ApiGatewayCache.serverInfo.getServerName());
            systemThread.setServerIp(ApiGatewayCache.serverInfo.getServerIp());
            systemThread.setServerPort(Integer.parseInt(port));
            systemThread.setTimestamp(getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
            if (logWriter != null) {
                logWriter.write("systemThread", systemThread);
            }
        } catch (Exception e) {
            logger.error("system collect thread error", e);
        }

    }

    /**
     * A null or empty pattern falls back to millisecond precision; a new SimpleDateFormat is built
     * per call, so no formatter instance is shared between threads.
     */
    public String getCurrentDatetime(String pattern) {
        if (StringUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date currentDatetime = new Date(System.currentTimeMillis());
        return sdf.format(currentDatetime);
    }
}
