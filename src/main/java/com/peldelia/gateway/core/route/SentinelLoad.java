/*
 * Removes the Sentinel flow and degrade rules whose resource equals a route's id. Each rule
 * manager is reloaded with the remaining rules, and only when the route has a filter named for
 * that rule type. The methods are package-private statics called with a RouteDefinition.
 */
package com.peldelia.gateway.core.route;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cloud.gateway.route.RouteDefinition;

public class SentinelLoad {

    /**
     * 删除路由对应的 sentinel 规则并重新加载
     */
    static void removeSentinel(RouteDefinition routeDefinition) {
        final String id = routeDefinition.getId();

        // If a route has several "FlowRule" or "Degrade" filters, the same filtering and reload
        // runs again for each one, which gives the same result.
        routeDefinition.getFilters().forEach(filter -> {
            if ("FlowRule".equals(filter.getName())){
                // Takes the current rules, drops every rule whose resource is this route id, and
                // loads the rest back.
                List<FlowRule> rules = FlowRuleManager.getRules().stream()
                        .filter(flowRule -> !id.equals(flowRule.getResource()))
                        .collect(Collectors.toList());
                FlowRuleManager.loadRules(rules);
            }
            if ("Degrade".equals(filter.getName())){
                List<DegradeRule> rules = DegradeRuleManager.getRules().stream()
                        .filter(degradeRule -> !id.equals(degradeRule.getResource()))
                        .collect(Collectors.toList());

                DegradeRuleManager.loadRules(rules);
            }
        });
    }

    static void initSentinel(RouteDefinition routeDefinition) {
        routeDefinition.getFilters().forEach(filter -> {
        });
    }


    /**
     * Removes duplicates by equals and keeps the first occurrence of each in list order.
     */
    private static <T> List<T> of(List<T> rules){
        return rules.stream().distinct().collect(Collectors.toList());
    }
}
