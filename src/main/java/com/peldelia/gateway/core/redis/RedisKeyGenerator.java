/*
 * Each builder joins the gateway prefix from gtw() with a fixed fragment, and each predicate
 * compares an incoming key with the same string, by equality for single keys and by startsWith for
 * families such as grpc, token or policy keys. Most keys embed the application name, so gateways
 * with different names read separate keys; the interface forbid, invoke rule, route environment,
 * token, policy, alarm and plugin keys carry no gtw() prefix. A builder and its predicate must
 * change together.
 */
package com.peldelia.gateway.core.redis;

import com.peldelia.gateway.GatewayConstants;
import com.peldelia.gateway.core.model.alert.AlarmType;
import com.peldelia.gateway.core.model.policy.ApiPolicyRelation;
import com.peldelia.gateway.util.PatternUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the Redis keys of this gateway from the fragments in GatewayConstants; each isXxxKey
 * predicate matches the key that the start-up loader of ApiGatewayCache reads.
 */
@Component
public class RedisKeyGenerator {

    /**
     * Taken from spring.application.name; it is the code inside every gtw() key and the suffix of
     * the alarm relation keys.
     */
    @Value("${spring.application.name}")
    private String gatewayCode;

    public String getGatewayCode() {
        return gatewayCode;
    }

    /** "gtw[" + code, to be closed by a fragment opening with "]". */
    private String gtw() {
        return GatewayConstants.GTW + gatewayCode;
    }

    public String id2Route(String id) {
        // Route key for one id: for id free, ROUTE_ID and TO_ROUTE enclose free right after the
        // gateway prefix.
        return gtw() + GatewayConstants.ROUTE_ID + id + GatewayConstants.TO_ROUTE;
    }

    public String routeKeyPattern() {
        // Redis glob over all route keys: only the fixed parts go through PatternUtils.fmt, so
        // their brackets match literally while the bare * matches any id.
        return PatternUtils.fmt(gtw() + GatewayConstants.ROUTE_ID) + "*" + PatternUtils.fmt(GatewayConstants.TO_ROUTE);
    }

    public boolean isRouteKey(String key) {
        // Non-glob twin of routeKeyPattern: any text between prefix and suffix counts as an id.
        return key.startsWith(gtw() + GatewayConstants.ROUTE_ID) && key.endsWith(GatewayConstants.TO_ROUTE);
    }

    public boolean isActionExpelCachesKey(String key) {
        return key.equals(gtw() + GatewayConstants.ACTION_EXPEL_CACHES);
    }

    public String gatewayValveAclPattern() {
        return gtw() + GatewayConstants.BLACK_WHITE_LIST;
    }

    public boolean isGatewayValveAclKey(String key) {
        // The Pattern methods return one exact key, not a glob, so equality suffices.
        return key.equals(gatewayValveAclPattern());
    }

    public String gatewayRedirectPattern() {
        return gtw() + GatewayConstants.GATEWAY_REDIRECT_LIST;
    }

    public boolean isGatewayRedirctKey(String key) {
        return key.equals(gatewayRedirectPattern());
    }

    public String gatewayLogSettingPattern() {
        return gtw() + GatewayConstants.GATEWAY_LOG_SETTING;
    }

    public String esbGlobalLogSettingPattern() {
        // Built from GTW and ESB_GLOBAL without the gateway code, so every gateway reads this same
        // key.
        return GatewayConstants.GTW + GatewayConstants.ESB_GLOBAL + GatewayConstants.GATEWAY_LOG_SETTING;
    }

    public boolean isGatewayLogSettingKey(String key) {
        // Accepts both the gateway's own log setting key and the shared global one.
        return key.equals(gatewayLogSettingPattern()) || key.equals(esbGlobalLogSettingPattern());
    }

    public String gatewaySecuritySettingPattern() {
        return gtw() + GatewayConstants.GATEWAY_SECURITY_SETTING;
    }

    public boolean isGatewaySecuritySettingKey(String key) {
        return key.equals(gatewaySecuritySettingPattern());
    }

    public String gatewayInfoPattern() {
        return gtw() + GatewayConstants.GATEWAY_INFO;
    }

    public boolean isGatewayInfoKey(String key) {
        return key.equals(gatewayInfoPattern());
    }

    public String gatewayCorsPattern() {
        return gtw() + GatewayConstants.GATEWAY_CORS;
    }

    public boolean isGatewayCorsKey(String key) {
        return key.equals(gatewayCorsPattern());
    }

    public String gatewayPortsPattern() {
        // Builder only; no predicate here tests this key.
        return gtw() + GatewayConstants.GATEWAY_PORTS;
    }

    public String gatewayCredentialPattern() {
        return gtw() + GatewayConstants.GATEWAY_CREDENTIAL;
    }

    public boolean isGatewayCredentialKey(String key) {
        return key.equals(gatewayCredentialPattern());
    }

    public boolean isGatewaySystemRuleKey(String key) {
        return key.equals(gtw() + GatewayConstants.SYSTEM_RULE);
    }

    public String gatewayGrpcProtoKey() {
        return gtw() + GatewayConstants.GRPC_PLUGIN;
    }

    public boolean isGatewayGrpcProtoKey(String key) {
        // Prefix match, so any key that extends the grpc plugin key is accepted as well.
        return key.startsWith(gatewayGrpcProtoKey());
    }

    public String apiInterfaceForbid() {
        // Built only from fixed fragments, so all gateways share one forbid list.
        return GatewayConstants.API + GatewayConstants.INTERFACE_FORBID + GatewayConstants.FORBID_END;
    }

    public boolean isApiInterfaceForbid(String key) {
        return key.equals(apiInterfaceForbid());
    }

    public boolean isApiInvokeRuleInfo(String key) {
        return key.equals(GatewayConstants.API + GatewayConstants.INVOKE_RULE_LIST + GatewayConstants.INVOKE_RULE_END);
    }

    public String routeSetEnvironment() {
        // Likewise shared: no gateway code in it.
        return GatewayConstants.ROUTE + GatewayConstants.ENVIRONMENT_ID;
    }

    public boolean isRouteSetEnvironment(String key) {
        return key.equals(routeSetEnvironment());
    }

    public boolean isTokenValidate(String key) {
        return key.equals(GatewayConstants.GATEWAY_TOKEN_VALIDATE);
    }

    public boolean isApiTokenKey(String key) {
        return key.startsWith(GatewayConstants.OPERATION_TOKEN_INFO);
    }

    public boolean isTemporaryTokenKey(String key) {
        return key.startsWith(GatewayConstants.TOKEN_INFO);
    }

    public boolean isPolicyKey(String key) {
        // Policy and relation keys use literal prefixes rather than GatewayConstants fragments.
        return key.startsWith("esb-policy-config-");
    }

    public boolean isPolicyRelationKey(String key) {
        return key.startsWith("esb-policy-relation-");
    }

    /**
     * The relation's scope and policy type, as PolicyConfigCacheUtil.getPolicyRelation looks them
     * up: effect level 1 is the route, 2 the operation, 3 the client and operation, else the
     * system.
     */
    public String generateCacheKey(ApiPolicyRelation relation) {
        String scope;
        // Effect levels are compared with the literal first, so a null level falls through to the
        // system scope instead of throwing.
        if ("1".equals(relation.getEffectLevel())) {
            scope = relation.getRouteId();
        } else if ("2".equals(relation.getEffectLevel())) {
            scope = relation.getOperationCode();
        } else if ("3".equals(relation.getEffectLevel())) {
            // Client and operation joined by a dash, for example client c1 and operation op1 give
            // c1-op1.
            scope = relation.getClientId() + "-" + relation.getOperationCode();
        } else {
            scope = relation.getSystemCode();
        }
        // Worked example: effect level 1, route r1, policy type FlowRule gives r1-FlowRule; a null
        // part turns into the text null.
        return scope + "-" + relation.getPolicyType();
    }

    public boolean isExDictKey(String key) {
        return key.startsWith(GatewayConstants.EX_DICT_INFO_KEY);
    }

    public boolean isResultCheckConfigKey(String key) {
        return key.startsWith(GatewayConstants.API_RESULT_CHECK_PREFIX);
    }

    public boolean isSystemWhiteIpKey(String key) {
        return key.startsWith(GatewayConstants.WHITE_LIST_KEY);
    }

    public boolean isESBAlarmConfigKey(String key) {
        return key.startsWith(GatewayConstants.ESB_ALARM);
    }

    public boolean isESBAlarmConfigRelationKey(String key) {
        // Matches only the resource and security alarm relations of this gateway, with the code
        // appended bare rather than through gtw().
        return key.equals(GatewayConstants.ESB_ALARM_RELATION + AlarmType.RESOURCE_ALARM + gatewayCode)
            || key.equals(GatewayConstants.ESB_ALARM_RELATION + AlarmType.SECURITY_ALARM + gatewayCode);
    }

    public boolean isPluginVersionJar(String key) {
        return key.startsWith(GatewayConstants.PLUGIN_VERSION_JAR);
    }

    public String getSdosBlacklistPatten(String ip) {
        // One key per caller IP under the gateway prefix; the time and count keys below follow the
        // same shape.
        return gtw() + GatewayConstants.SDOS_ATTACK_BLACKLIST + ip;
    }

    public String getSdosTimePatten(String ip) {
        return gtw() + GatewayConstants.SDOS_ATTACK_TIME + ip;
    }

    public String getSdosCountPatten(String ip) {
        return gtw() + GatewayConstants.SDOS_ATTACK_COUNT + ip;
    }
}
