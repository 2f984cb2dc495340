/*
 * Feign client for the notification service, whose base URL comes from
 * gateway.exception.notification.path. invoke posts an alert map and invokeAlarm posts an alarm
 * model. Both are marked to run on the gatewayExecutor executor and return nothing.
 */
package com.peldelia.gateway.core.exception;

import com.peldelia.gateway.core.model.alert.AlarmMessageModel;
import com.peldelia.gateway.core.model.alert.AlertMessage;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(url = "${gateway.exception.notification.path}", name = "notifyPath")
public interface ExceptionNotification {

    @Async("gatewayExecutor")
    @PostMapping(value = "/api/esb/gateway/alertJudgment/sendAlertExceptionMessage")
    void invoke(@RequestBody Map<String, AlertMessage> request);

    @Async("gatewayExecutor")
    @PostMapping(value = "/api/esb/monitor/alarm/send-alarm-message")
    public void invokeAlarm(@RequestBody AlarmMessageModel request);
}
