/*
 * Lists, as JSON, all route definitions that LocalRouteDefinitionRepository returns through
 * getAllRouteDefinition, via one GET endpoint under /api/routes whose class-level mapping also
 * declares JSON as the accepted request type.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.core.route.LocalRouteDefinitionRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/routes", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
public class RouteController {

    private static final Logger logger = LoggerFactory.getLogger(RouteController.class);


    @Autowired
    LocalRouteDefinitionRepository localRouteDefinitionRepository;

    // Returns the repository's list directly; the controller neither filters nor reorders it.
    @RequestMapping(value = "/allRoutes", method = RequestMethod.GET)
    public List<RouteDefinition> getRoute() {
        return localRouteDefinitionRepository.getAllRouteDefinition();
    }
}
