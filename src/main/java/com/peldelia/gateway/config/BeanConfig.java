package com.peldelia.gateway.config;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.cloud.gateway.handler.predicate.RoutePredicateFactory;
import org.springframework.cloud.gateway.route.CachingRouteLocator;
import org.springframework.cloud.gateway.route.CompositeRouteLocator;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.cloud.gateway.route.RouteDefinitionRouteLocator;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.support.ConfigurationService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import reactor.core.publisher.Flux;

// BeanConfig 配置类，管理Spring Bean的创建和配置
@Configuration  // 标识这是一个配置类
public class BeanConfig {

    /**
     * Builds the extended route locator as its own bean; the primary composite below drops the
     * default RouteDefinitionRouteLocator, so routes from definitions reach the gateway only
     * through this one, which wraps RouteDefinitionRouteLocator rather than extending it, so the
     * filter keeps it.
     */
    @Bean
    public RouteLocator routeDefinitionRouteLocatorExt(GatewayProperties properties, List<GatewayFilterFactory> gatewayFilters,
                                                      List<RoutePredicateFactory> predicates,
                                                      RouteDefinitionLocator routeDefinitionLocator,
                                                      ConfigurationService configurationService) {
        // 替换 SCG 中默认的 RouteDefinitionRouteLocator 实现.
        return new RouteDefinitionRouteLocatorExt(routeDefinitionLocator, predicates, gatewayFilters, properties, configurationService);
    }


    // 这个bean会覆盖spring cloud gateway的默认Bean
    @Bean
    @Primary
    public RouteLocator cachedCompositeRouteLocator(List<RouteLocator> routeLocators) {

        // 过滤掉SCG自己的类: RouteDefinitionRouteLocator , 把剩下的哪些RoutLocator转换为集合
        routeLocators = routeLocators.stream().filter(r -> !(r instanceof RouteDefinitionRouteLocator))
                .collect(Collectors.toList());

        // CachingRouteLocator 包装了一层 路由缓存服务
        return new CachingRouteLocator(new CompositeRouteLocator(Flux.fromIterable(routeLocators)));
    }

}
