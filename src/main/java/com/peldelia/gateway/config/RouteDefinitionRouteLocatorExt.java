/*
 * Keeps a RouteDefinitionRouteLocator built from the stored definition locator, predicate
 * factories, properties and configuration service, and answers getRoutes from it.
 * updateGatewayFilterFactories builds a fresh delegate from a new filter-factory list and swaps it
 * in. Routes resolved after the swap use the new factories, while the other four inputs stay the
 * same.
 */
package com.peldelia.gateway.config;

import java.util.List;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.cloud.gateway.handler.predicate.RoutePredicateFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.cloud.gateway.route.RouteDefinitionRouteLocator;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.support.ConfigurationService;

import reactor.core.publisher.Flux;

/**
 * Turns route definitions into routes like RouteDefinitionRouteLocator, which it wraps rather than
 * extends (BeanConfig drops every RouteDefinitionRouteLocator bean); the filter factories can be
 * replaced once plug-in jars register new ones.
 */
public class RouteDefinitionRouteLocatorExt implements RouteLocator {

    private final RouteDefinitionLocator routeDefinitionLocator;

    private final List<RoutePredicateFactory> predicates;

    private final GatewayProperties gatewayProperties;

    private final ConfigurationService configurationService;

    /**
     * Volatile, so a getRoutes call on another thread sees a swapped delegate without locking. The
     * swap is a single reference write after the new locator is fully constructed, so a caller
     * gets either the old locator or the new one.
     */
    private volatile RouteDefinitionRouteLocator delegate;

    public RouteDefinitionRouteLocatorExt(RouteDefinitionLocator routeDefinitionLocator, List<RoutePredicateFactory> predicates,
            List<GatewayFilterFactory> gatewayFilterFactories, GatewayProperties gatewayProperties,
            ConfigurationService configurationService) {
        this.routeDefinitionLocator = routeDefinitionLocator;
        this.predicates = predicates;
        this.gatewayProperties = gatewayProperties;
        this.configurationService = configurationService;
        // The first delegate is built through the same method that later updates use.
        updateGatewayFilterFactories(gatewayFilterFactories);
    }

    public void updateGatewayFilterFactories(List<GatewayFilterFactory> gatewayFilterFactories) {
        this.delegate = new RouteDefinitionRouteLocator(routeDefinitionLocator, predicates, gatewayFilterFactories,
            gatewayProperties, configurationService);
    }

    @Override
    public Flux<Route> getRoutes() {
        return delegate.getRoutes();
    }
}
