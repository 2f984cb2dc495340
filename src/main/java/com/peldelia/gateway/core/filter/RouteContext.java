/*
 * Holds a route, its exchange and a free-form metadata map for the current thread through a static
 * ThreadLocal. setContext stores a context, getContext reads it, and clearContext removes it and
 * returns the removed value; PredicateHandlerMapping clears it at the start of route validation.
 */
package com.peldelia.gateway.core.filter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.web.server.ServerWebExchange;

/**
 * Route 上下文环境
 */
public class RouteContext {
    /**
     * One slot per thread; a context stays until clearContext or setContext replaces it.
     */
    private static final ThreadLocal<RouteContext> CONTEXT = new ThreadLocal<>();
    public static RouteContext getContext() {
        return CONTEXT.get();
    }
    public static RouteContext setContext(RouteContext context){
        CONTEXT.set(context);
        return context;
    }
    /**
     * Returns the previous context, or null if none was set, after emptying the slot.
     */
    public static RouteContext clearContext(){
        RouteContext context =  CONTEXT.get();
        CONTEXT.set(null);
        return context;
    }
    private Route route;
    private ServerWebExchange exchange;
    /**
     * Returned directly by getMeta, so callers add and change entries in place.
     */
    private Map<String,Object> meta = new HashMap<>();

    public RouteContext(Route route,ServerWebExchange exchange){
        this.route = route;
        this.exchange = exchange;
    }

    public Route getRoute() {
        return route;
    }

    public ServerWebExchange getExchange() {
        return exchange;
    }

    public Map<String,Object> getMeta(){
        return meta;
    }

}
