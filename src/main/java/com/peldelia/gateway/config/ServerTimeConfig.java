/*
 * Records the moment the application-started event arrives and hands it out on request.
 */
package com.peldelia.gateway.config;

import java.time.Instant;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

// ServerTimeConfig 配置类，负责记录服务器的启动时间
@Component  // 标识这是一个Spring管理的组件，它会自动注册到Spring容器中
public class ServerTimeConfig implements ApplicationListener<ApplicationStartedEvent> {

    // 定义一个变量，用于存储服务器启动的时间
    private Instant startupTime;

    // 重写onApplicationEvent方法，监听ApplicationStartedEvent事件，表示应用启动时触发
    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        // 当应用启动时，记录当前时间作为服务器的启动时间
        this.startupTime = Instant.now();
    }

    // 提供一个公共方法来获取启动时间
    public Instant getStartupTime() {
        // This is null until the started event has fired; any later event of that type overwrites
        // the value.
        return startupTime;  // 返回服务器的启动时间
    }
}
