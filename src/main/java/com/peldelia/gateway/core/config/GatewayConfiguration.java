package com.peldelia.gateway.core.config;

import com.peldelia.gateway.core.exception.GatewayExceptionHandler;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.result.view.ViewResolver;

/**
 * <p>
 * GatewayConfiguration
 *
 */
@Configuration
public class GatewayConfiguration {

    /**
     * Exposed through getEnvironment so other components can read properties without injecting
     * Environment themselves.
     */
    @Autowired
    private Environment environment;

    /**
     * 网关的应用名称
     */
    @Value("${spring.application.name}")
    private String gatewayCode;

    /**
     * 实例ID
     */
    private static String instId;

    /**
     * 是否进行路由验证
     */
    @Value("${com.peldelia.gateway.route.validate:true}")
    private boolean routeValidate;


    /**
     * 是否进行功能验证
     */
    @Value("${com.peldelia.gateway.function.validate:false}")
    private boolean functionValidate;

    /**
     * 是否启用访问日志
     */
    @Value("${com.peldelia.gateway.access-log.enabled:true}")
    private boolean rpcAccessLogEnabled;

    /**
     * Gets inst id.
     *
     * @return the inst id
     */
    public static String getInstId() {
        return instId;
    }

    /**
     * Sets inst id.
     *
     * @param instId the inst id
     */
    public static void setInstId(String instId) {
        GatewayConfiguration.instId = instId;
    }

    /**
     * <p>
     * errorWebExceptionHandler
     * <p>
     *
     * @param viewResolversProvider viewResolversProvider
     * @param serverCodecConfigurer serverCodecConfigurer
     * @return value
     */
    @Primary
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ErrorWebExceptionHandler errorWebExceptionHandler(ObjectProvider<List<ViewResolver>> viewResolversProvider,
                                                             ServerCodecConfigurer serverCodecConfigurer) {
        GatewayExceptionHandler exceptionHandler = new GatewayExceptionHandler();
        // Falls back to an empty list when no view resolvers are present rather than passing null.
        exceptionHandler.setViewResolvers(viewResolversProvider.getIfAvailable(Collections::emptyList));
        // The handler writes and reads bodies with the same codecs as the rest of the server.
        exceptionHandler.setMessageWriters(serverCodecConfigurer.getWriters());
        exceptionHandler.setMessageReaders(serverCodecConfigurer.getReaders());
        return exceptionHandler;
    }

    /**
     * Gets environment.
     *
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Gets gateway code.
     *
     * @return the gateway code
     */
    public String getGatewayCode() {
        return gatewayCode;
    }

    /**
     * Is route validate boolean.
     *
     * @return the boolean
     */
    public boolean isRouteValidate() {
        return routeValidate;
    }

    /**
     * Is rpc access log enabled boolean.
     *
     * @return the boolean
     */
    public boolean isRpcAccessLogEnabled() {
        return rpcAccessLogEnabled;
    }

    /**
     * Is function validate boolean.
     *
     * @return the boolean
     */
    public boolean isFunctionValidate() {
        return functionValidate;
    }
}
