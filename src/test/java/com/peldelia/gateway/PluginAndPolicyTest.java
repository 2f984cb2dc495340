/*
 * Feeds the gateway plug-in jars and policy keys through Redis, then checks the effect in three
 * places: bean definitions in the application context, the gateway's static caches, and Sentinel's
 * rule managers. A plug-in jar is compiled and packed at test time, registered through its key,
 * attached to a route by filter name, and removed by deleting both keys. Policy configs and
 * relations are separate keys that may arrive in either order, and the Sentinel rules are expected
 * to appear once both are present. Tests that clear or replace shared routes write the demo route
 * back, so later tests still find it.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.system.SystemRuleManager;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.cache.PolicyConfigCacheUtil;
import com.peldelia.gateway.core.policy.PolicyConfigCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

/**
 * Job 16 (plug-in jars) and job 19 (policies and rules).
 */
class PluginAndPolicyTest extends GatewayTestBase {

    @Autowired
    private ApplicationContext context;

    /**
     * A plug-in as the console sends it: a GatewayFilterFactory that routes name "Stamp", whose filter
     * uses a second class of the jar, loaded only when a request runs.
     */
    private static String pluginJarBase64(Path dir) throws IOException {
        // The package folder must exist before the sources are written into it.
        Files.createDirectories(dir.resolve("demo"));
        Files.write(dir.resolve("demo/Value.java"), "package demo; class Value { static String text() { return \"plugin\"; } }".getBytes());
        Path source = dir.resolve("demo/StampGatewayFilterFactory.java");
        Files.write(source, ("package demo; import org.springframework.cloud.gateway.filter.GatewayFilter;"
            + " import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;"
            + " public class StampGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {"
            + " public GatewayFilter apply(Object config) { return (exchange, chain) -> {"
            + " exchange.getResponse().getHeaders().add(\"X-Stamp\", Value.text()); return chain.filter(exchange); }; } }").getBytes());
        // Compiles against the test classpath, so the gateway filter classes resolve. The class
        // files are written under dir, next to the sources.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.toString(),
            dir.resolve("demo/Value.java").toString(), source.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            // Only the two class files go into the jar, each under its package path.
            for (String name : new String[] {"demo/Value.class", "demo/StampGatewayFilterFactory.class"}) {
                jar.putNextEntry(new JarEntry(name));
                jar.write(Files.readAllBytes(dir.resolve(name)));
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void pluginJarFilterServesTheRouteThatNamesItAndDeletingRemovesIt(@TempDir Path dir) throws IOException {
        String key = "gtw[PLUGIN_VERSION_JAR].stamp";
        set(key, "{\"pluginCode\":\"stamp\",\"fileName\":\"stamp.jar\",\"pluginClass\":\"demo.StampGatewayFilterFactory\",\"base64\":\""
            + pluginJarBase64(dir) + "\"}");
        // The bean definition is expected to be named after the plug-in class.
        await(() -> context.containsBeanDefinition("demo.StampGatewayFilterFactory"));
        assertThat(new File("plugin-jar-lib/stamp.jar")).exists();
        String routeKey = "gtw[" + CODE + "].route.id[stamp].route";
        set(routeKey, route("stamp", "ENABLED", "/stamp/**", backendUrl()).replace("[]", "[{\\\"name\\\":\\\"Stamp\\\"}]"));
        // A direct hash write, so this mapping is not removed after the test.
        redis.opsForHash().put("esb:interface:prefix:code:mapping-path", "/stamp/**", "DEMO_OP");
        // the filter's second class is loaded only now, after the plug-in was registered
        await(() -> "plugin".equals(client().get().uri("/stamp/x").exchange().returnResult(String.class).getResponseHeaders().getFirst("X-Stamp")));
        // The route is deleted before the plug-in, so no route is left naming a filter that has
        // been removed.
        redis.delete(routeKey);
        redis.delete(key);
        // the bean is removed before the file is deleted
        await(() -> !context.containsBeanDefinition("demo.StampGatewayFilterFactory") && !new File("plugin-jar-lib/stamp.jar").exists());
    }

    @Test
    void flowRuleAndDegradePoliciesBecomeSentinelRules() {
        set("esb-policy-config-f1", "{\"id\":\"f1\",\"policyType\":\"FlowRule\",\"policyConfig\":\"{\\\"count\\\":5}\"}");
        set("esb-policy-config-d1", "{\"id\":\"d1\",\"policyType\":\"Degrade\",\"policyConfig\":\"{\\\"grade\\\":2,\\\"count\\\":3,\\\"timeWindow\\\":10}\"}");
        // notifications are handled on several threads, so the relations follow the cached configs
        await(() -> context.getBean("FlowRule", PolicyConfigCache.class).getPolicyConfig("esb-policy-config-f1") != null
            && context.getBean("Degrade", PolicyConfigCache.class).getPolicyConfig("esb-policy-config-d1") != null);
        set("esb-policy-relation-demo-FlowRule", "{\"policyId\":\"f1\",\"policyType\":\"FlowRule\",\"effectLevel\":\"1\",\"routeId\":\"demo\"}");
        set("esb-policy-relation-APP1-DEMO_OP-Degrade",
            "{\"policyId\":\"d1\",\"policyType\":\"Degrade\",\"effectLevel\":\"3\",\"clientId\":\"APP1\",\"operationCode\":\"DEMO_OP\"}");
        // Route-level relations (effectLevel 1) are expected to use the route id as the Sentinel
        // resource. This one carries count 5 and grade 1.
        await(() -> FlowRuleManager.getRules().stream().anyMatch(r -> "demo".equals(r.getResource()) && r.getCount() == 5.0 && r.getGrade() == 1));
        // A client-and-operation relation (effectLevel 3) is expected to use "APP1-DEMO_OP" as the
        // resource.
        await(() -> DegradeRuleManager.getRules().stream().anyMatch(r -> "APP1-DEMO_OP".equals(r.getResource()) && r.getTimeWindow() == 10));

        redis.delete("esb-policy-relation-demo-FlowRule");
        // Deleting the relation is expected to drop the route's flow rule.
        await(() -> FlowRuleManager.getRules().stream().noneMatch(r -> "demo".equals(r.getResource())));
    }

    @Test
    void systemRuleWhiteIpsAndExpelCaches() {
        set("gtw[" + CODE + "].system_rule", "{\"qps\":1000}");
        // The system_rule key is expected to become a Sentinel system rule with the same QPS.
        await(() -> SystemRuleManager.getRules().stream().anyMatch(r -> r.getQps() == 1000));
        set("white-ip-list-SYS1", "[\"10.0.0.1\"]");
        // The white list is cached under the system code taken from the key's suffix.
        await(() -> ApiGatewayCache.getSystemWhiteIpMap().containsKey("SYS1"));

        String key = "gtw[" + CODE + "].route.id[expel].route";
        set(key, route("expel", "ENABLED", "/expel/**", backendUrl()));
        await(() -> ApiGatewayCache.getRouteMap().containsKey("expel"));
        set("gtw[" + CODE + "].action.expel-caches", "[\"route\"]");
        await(() -> ApiGatewayCache.getRouteMap().isEmpty());
        // the console sends the routes again after expelling them
        redis.opsForValue().set("gtw[" + CODE + "].route.id[demo].route", route("demo", "ENABLED", "/demo/**", backendUrl()));
        await(() -> client().get().uri("/demo/back").exchange().returnResult(String.class).getStatus().value() == 200);
    }

    @Test
    void relationWithoutPolicyIdAndSystemLevelRelation() {
        // a relation the console stored without a policy id does not stop later policy configs
        set("esb-policy-relation-r0-FlowRule", "{\"policyType\":\"FlowRule\",\"effectLevel\":\"1\",\"routeId\":\"r0\"}");
        set("esb-policy-relation-r2-FlowRule", "{\"policyId\":\"f2\",\"policyType\":\"FlowRule\",\"effectLevel\":\"1\",\"routeId\":\"r2\"}");
        set("esb-policy-relation-r2-Degrade", "{\"policyId\":\"d2\",\"policyType\":\"Degrade\",\"effectLevel\":\"1\",\"routeId\":\"r2\"}");
        // The relations are cached before their configs exist. The rules below are expected only
        // after the configs arrive.
        await(() -> PolicyConfigCacheUtil.getPolicyRelation(null, null, "r0", null, "FlowRule") != null
            && PolicyConfigCacheUtil.getPolicyRelation(null, null, "r2", null, "FlowRule") != null
            && PolicyConfigCacheUtil.getPolicyRelation(null, null, "r2", null, "Degrade") != null);
        set("esb-policy-config-f2", "{\"id\":\"f2\",\"policyType\":\"FlowRule\",\"policyConfig\":\"{\\\"count\\\":7}\"}");
        set("esb-policy-config-d2", "{\"id\":\"d2\",\"policyType\":\"Degrade\",\"policyConfig\":\"{\\\"grade\\\":2,\\\"count\\\":3,\\\"timeWindow\\\":20}\"}");
        await(() -> FlowRuleManager.getRules().stream().anyMatch(r -> "r2".equals(r.getResource()) && r.getCount() == 7.0));
        await(() -> DegradeRuleManager.getRules().stream().anyMatch(r -> "r2".equals(r.getResource()) && r.getTimeWindow() == 20));

        // a relation of the route's system is found through the request as well
        set("gtw[" + CODE + "].route.id[sysrel].route", route("sysrel", "ENABLED", "/sysrel/**", backendUrl()));
        set("esb-policy-relation-SYS1-Timeout", "{\"policyId\":\"t1\",\"policyType\":\"Timeout\",\"effectLevel\":\"4\",\"systemCode\":\"SYS1\"}");
        await(() -> ApiGatewayCache.getRouteMap().containsKey("sysrel")
            && PolicyConfigCacheUtil.getPolicyRelation(null, null, "sysrel", "SYS1", "Timeout") != null);
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/sysrel/x"));
        // The exchange carries only the route attribute. The relation has to be found through that
        // route's system code.
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
            Route.async().id("sysrel").uri("http://127.0.0.1").predicate(e -> true).build());
        assertThat(PolicyConfigCacheUtil.getPolicyRelation(exchange, "Timeout")).isNotNull();
    }
}
