/*
 * Unit checks that need no running gateway: Redis key naming and patterns, policy relation keys by
 * effect level, IP and host allow-lists, JSON parsing edge cases, error-code messages, SQL keyword
 * detection and error status override. Each test builds or calls its subject directly.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.exception.GatewayPluginErrorCode;
import com.peldelia.gateway.core.filter.security.SqlSecurityFilter;
import com.peldelia.gateway.core.model.ApiServerError;
import com.peldelia.gateway.core.model.policy.ApiPolicyRelation;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.IpUtils;
import com.peldelia.gateway.util.JsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the jobs rest on: Redis keys, address matching, JSON reading, error messages and SQL
 * keywords.
 */
class RulesTest {

    private final RedisKeyGenerator keys = new RedisKeyGenerator();

    /**
     * The generator is created with new rather than by Spring, so the test sets gatewayCode to gw
     * itself; every key below embeds it.
     */
    RulesTest() {
        ReflectionTestUtils.setField(keys, "gatewayCode", "gw");
    }

    @Test
    void keysMatchWhatTheLoadersReadAndPatternsEscapeBrackets() {
        String route = keys.id2Route("r1");
        assertThat(route).isEqualTo("gtw[gw].route.id[r1].route");
        assertThat(keys.isRouteKey(route)).isTrue();
        // A route key of another gateway code is rejected, so each gateway sees only its own
        // routes.
        assertThat(keys.isRouteKey("gtw[other].route.id[r1].route")).isFalse();
        // The route id is the text between the last [ and the last ], which gives r1 here.
        assertThat(route.substring(route.lastIndexOf("[") + 1, route.lastIndexOf("]"))).isEqualTo("r1");
        // In Redis glob patterns [ and ] mark a character class, so the literal brackets are
        // escaped and only the id position keeps * as a wildcard.
        assertThat(keys.routeKeyPattern()).isEqualTo("gtw\\[gw\\].route.id\\[*\\].route");
        assertThat(keys.isGatewayLogSettingKey(keys.gatewayLogSettingPattern())).isTrue();
        assertThat(keys.isGatewayLogSettingKey(keys.esbGlobalLogSettingPattern())).isTrue();
        assertThat(keys.isESBAlarmConfigRelationKey("ESB-ALARM-RELATION-RESOURCE_ALARMgw")).isTrue();
        // The alarm relation key ends with the gateway code; the same prefix with another code is
        // not this gateway's.
        assertThat(keys.isESBAlarmConfigRelationKey("ESB-ALARM-RELATION-RESOURCE_ALARMother")).isFalse();
        assertThat(keys.isGatewayGrpcProtoKey(keys.gatewayGrpcProtoKey() + "a.proto")).isTrue();
    }

    @Test
    void relationKeysFollowTheEffectLevel() {
        ApiPolicyRelation relation = new ApiPolicyRelation();
        relation.setPolicyType("FlowRule");
        relation.setRouteId("r1");
        relation.setOperationCode("op");
        relation.setClientId("c1");
        relation.setSystemCode("s1");
        // Effect level 1 keys by route id, 2 by operation code, 3 by client id plus operation
        // code, 4 by system code, each followed by -FlowRule; level "3" gives c1-op-FlowRule.
        String[] expected = {"r1-FlowRule", "op-FlowRule", "c1-op-FlowRule", "s1-FlowRule"};
        String[] levels = {"1", "2", "3", "4"};
        for (int i = 0; i < levels.length; i++) {
            relation.setEffectLevel(levels[i]);
            assertThat(keys.generateCacheKey(relation)).isEqualTo(expected[i]);
        }
    }

    @Test
    void addressesMatchExactlyOrBySegmentAndHostsWithOrWithoutPort() {
        assertThat(IpUtils.isvalidip(IpUtils.splitAddresses("10.0.0.1, 192.168.0.0/16"), "192.168.4.9")).isTrue();
        assertThat(IpUtils.isvalidip(IpUtils.splitAddresses("10.0.0.1, 192.168.0.0/16"), "192.169.0.1")).isFalse();
        // A null entry gives false rather than an error.
        assertThat(IpUtils.isvalidip(Collections.singletonList(null), "10.0.0.1")).isFalse();
        // The port is ignored for hosts: b.local:6201 matches b.local.
        assertThat(IpUtils.isValidDns("a.local,b.local", "b.local:6201")).isTrue();
        assertThat(IpUtils.isValidDns(null, "b.local")).isFalse();
    }

    @Test
    void jsonGivesNullForNothingAndFailsOnBrokenInput() {
        // An empty string yields null, but text that is not JSON throws IllegalArgumentException.
        assertThat(JsonUtils.toObject("", ApiServerError.class)).isNull();
        assertThat(JsonUtils.toObjectList("[\"a\",\"b\"]", String.class)).isEqualTo(Arrays.asList("a", "b"));
        assertThatThrownBy(() -> JsonUtils.toObject("<html>", ApiServerError.class)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void everyErrorCodeHasItsMessage() {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n.exception.GatewayMessages");
        // Each enum constant's name must be a key in the bundle, so adding a code without a
        // message fails here.
        Arrays.stream(GatewayErrorCode.values()).forEach(code -> assertThat(bundle.containsKey(code.name())).isTrue());
        // The argument x fills the placeholder at the end of the message.
        assertThat(GatewayErrorCode.SYSTEM_EXCEPTION.getMessage("x")).isEqualTo("网关系统异常: x");
        // Plug-in errors carry the given text itself as their message.
        assertThat(GatewayPluginErrorCode.FLOW_RULE_PLUGIN_EXCEPTION.runtimeException("limited").getMessage()).isEqualTo("limited");
    }

    @Test
    void sqlKeywordsAreFoundInAnyCase() {
        // true means a keyword was found; the plain query string gives false.
        assertThat(SqlSecurityFilter.sqlValidate("id=1 UNION SELECT password")).isTrue();
        assertThat(SqlSecurityFilter.sqlValidate("id=1&name=tom")).isFalse();
    }

    @Test
    void anExplicitResponseCodeReplacesTheDefaultStatus() {
        assertThat(GatewayErrorCode.API_SERVICE_EXCEPTION.runtimeException(503, null, new Object[0]).getResponseCode()).isEqualTo(503);
    }
}
