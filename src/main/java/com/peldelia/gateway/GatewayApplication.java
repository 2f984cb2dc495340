package com.peldelia.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 网关启动类：扫描 com.peldelia 下的全部组件。
 */
@SpringBootApplication(scanBasePackages = "com.peldelia")
@EnableFeignClients(basePackages = "com.peldelia.gateway")
@EnableAsync
public class GatewayApplication {

    /**
     * Components are scanned under all of com.peldelia, but Feign clients only under
     * com.peldelia.gateway.
     */
    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    /**
     * The Feign clients encode their bodies with these; a reactive application has none of its
     * own.
     */
    @Bean
    public HttpMessageConverters messageConverters() {
        // Built with the default converter list only; no converter beans are passed in.
        return new HttpMessageConverters();
    }
}
