/*
 * Keeps the Spring context in a static field when the component is built, so static code can later
 * close it and end the JVM.
 */
package com.peldelia.gateway.config;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component   // 标记这个类为Spring的组件，表示它会被Spring容器管理
public class MyShutdown {
    private static ApplicationContext applicationContext;

    // 构造函数，用于接收ApplicationContext并初始化
    public MyShutdown(ApplicationContext applicationContext) {
        MyShutdown.applicationContext = applicationContext;
    }

    public static void exit()
    {
        // SpringApplication.exit closes the context and returns the exit code, which becomes the
        // process exit status.
        System.exit(SpringApplication.exit(applicationContext));
    }
}
