/*
 * Keeps gateway route definitions in memory, keyed by route id, in a synchronized LinkedHashMap so
 * that reads return routes in the order they were first saved. save and delete change the map, and
 * getRouteDefinitions, routeDefinition and getAllRouteDefinition read from it. Saving an id that
 * is already present replaces the definition but keeps its original position, because re-putting a
 * key does not change LinkedHashMap insertion order.
 */
package com.peldelia.gateway.core.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 本地路由信息存储
 */
@Component
public class LocalRouteDefinitionRepository implements RouteDefinitionRepository {

    private Logger log = LoggerFactory.getLogger(LocalRouteDefinitionRepository.class);

    /** 缓存 routeDefinition 对象*/
    private final Map<String, RouteDefinition> routes = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        // The given Mono is subscribed here, so the put runs whenever that Mono emits. The
        // returned empty Mono completes without waiting for the put.
        route.flatMap(routeDefinition -> {
            log.info("Save route definition: {}", routeDefinition.getId());

            routes.put(routeDefinition.getId(), routeDefinition);
            return Mono.empty();
        }).subscribe();
        return Mono.empty();
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        // Removes the route only when the id is present, so an unknown id changes nothing. Like
        // save, it subscribes to the input itself and returns an already-empty Mono.
        routeId.flatMap(id -> {
            RouteDefinition routeDefinition = routes.get(id);
            if (routeDefinition == null) {
                return Mono.empty();
            }
            routes.remove(id);
            return Mono.empty();
        }).subscribe();
        return Mono.empty();
    }

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        // Iterates a copy taken under the map's lock, so a concurrent save or delete cannot fail
        // the iteration.
        return Flux.fromIterable(new ArrayList<>(routes.values()));
    }

    /**
     * 清空routes
     */
    public void clear() {
        routes.clear();
    }

    /**
     * 通过Id -> RouteDefinition
     */
    public RouteDefinition routeDefinition(String routeId){
        // Returns null when no route has this id.
        return routes.get(routeId);
    }


    /**
     * 获取所有RouteDefinition
     */
    public List<RouteDefinition> getAllRouteDefinition(){
        // Returns a fresh list, so a caller that changes it does not affect the stored routes.
        return new ArrayList<>(routes.values());
    }

}
