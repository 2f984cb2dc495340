/*
 * Answers plugin health probes with a fixed marker string and, on getStartTime, records the
 * caller-supplied IP in the ApiGatewayCache trace map, returning the same marker together with the
 * server start time from ServerTimeConfig.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.config.ServerTimeConfig;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.HealthyTestStartTimeModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping declares JSON for requests and responses of both endpoints, including
 * healthyTest, which reads no body.
 */
@RestController
@RequestMapping(value = "/api/plugins", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
public class PluginController {

    @Autowired
    private ServerTimeConfig serverTimeConfig;

    private static final String API_PLUGIN_GATEWAY_CONNECT_TRUE = "6";

    @PostMapping(value = "healthyTest")
    public String healthyTest() {
        return API_PLUGIN_GATEWAY_CONNECT_TRUE;
    }

    @PostMapping(value = "getStartTime")
    public HealthyTestStartTimeModel getStartTime(@RequestBody String ip) {
        // The trace map named "localIp" is created on first use; each later call overwrites its
        // single "localIp" entry with the whole request body as received.
        if (ApiGatewayCache.getTraceMap("localIp") == null) {
            ApiGatewayCache.createRequestTraceMap("localIp");
        }
        ApiGatewayCache.getTraceMap("localIp").put("localIp", ip);
        HealthyTestStartTimeModel res = new HealthyTestStartTimeModel();
        res.setHealthyTestRes(API_PLUGIN_GATEWAY_CONNECT_TRUE);
        res.setInstant(serverTimeConfig.getStartupTime());
        return res;
    }

}
