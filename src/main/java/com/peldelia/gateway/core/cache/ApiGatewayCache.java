/*
 * Keeps the gateway's runtime configuration in static concurrent maps, filled from Redis once the
 * Spring application has started and kept current afterwards by handlers matched to Redis keys. On
 * ApplicationStartedEvent, load reads gateway settings, routes, tokens, policies, exception
 * dictionaries, result-check rules, alarms and IP whitelists from Redis, then the local server
 * info file. Routes are mirrored into a local RouteDefinition repository, and each route change
 * publishes a RefreshRoutesEvent so Spring Cloud Gateway rebuilds its routes. The static getters
 * expose the maps without a bean reference, while setters that call injected beans, such as the
 * CORS filter, are instance methods.
 */
package com.peldelia.gateway.core.cache;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.alibaba.csp.sentinel.slots.system.SystemRule;
import com.alibaba.csp.sentinel.slots.system.SystemRuleManager;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.peldelia.esb.httpcomponent.client.nio.IHttpResponseChecker;
import com.peldelia.gateway.GatewayConstants;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.common.GtwCacheType;
import com.peldelia.gateway.common.cache.IGovernDataCache;
import com.peldelia.gateway.common.repository.IGovernDataRepository;
import com.peldelia.gateway.core.cache.plugin.PluginJarLoad;
import com.peldelia.gateway.core.filter.GatewayCorsFilter;
import com.peldelia.gateway.core.filter.PredicateHandlerMapping;
import com.peldelia.gateway.core.model.ApiOperationToken;
import com.peldelia.gateway.core.model.BlackWhiteList;
import com.peldelia.gateway.core.model.GatewayCors;
import com.peldelia.gateway.core.model.GatewayInfo;
import com.peldelia.gateway.core.model.GatewayLogSetting;
import com.peldelia.gateway.core.model.GatewayRedirct;
import com.peldelia.gateway.core.model.PluginVersionJar;
import com.peldelia.gateway.core.model.Route;
import com.peldelia.gateway.core.model.SamOperationTest;
import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.core.model.ServerInfo;
import com.peldelia.gateway.core.model.alert.AlarmType;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigInfo;
import com.peldelia.gateway.core.model.alert.ESBAlarmConfigRelation;
import com.peldelia.gateway.core.model.exDict.ApiExceptionDict;
import com.peldelia.gateway.core.model.invoke.ApiInvokeRule;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.ApiPolicyRelation;
import com.peldelia.gateway.core.redis.RedisAction;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.core.resultCheck.ApiResultCheckCondition;
import com.peldelia.gateway.core.resultCheck.ApiResultCheckConfig;
import com.peldelia.gateway.core.route.LocalRouteDefinitionRepository;
import com.peldelia.gateway.util.JsonUtils;
import com.peldelia.gateway.util.ProtoFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.web.server.WebServer;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Spring singleton that acts both as the route cache registered as IGovernDataCache and as the
 * listener that starts the initial load; it keeps the event publisher from
 * ApplicationEventPublisherAware so route changes can publish refresh events.
 */
@Component
public class ApiGatewayCache implements ApplicationListener<ApplicationStartedEvent>, IGovernDataCache, ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(ApiGatewayCache.class);

    /**
     * Source of the Route records that loadRoutes reads through fuzzyQuery; the qualifier picks
     * the route repository bean among the IGovernDataRepository implementations.
     */
    @Autowired
    @Qualifier("routeRepository")
    private IGovernDataRepository<Route> routeRepository;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Autowired
    private GatewayCorsFilter gatewayCorsFilter;

    @Autowired
    private Environment env;

    /**
     * Application name of this gateway. It is appended to the alarm relation Redis keys, so the
     * gateway reads only its own resource and security alarm policies.
     */
    @Value("${spring.application.name}")
    private String gatewayCode;

    /**
     * Filled once by loadServerInfo, either from the info properties file or from fixed defaults;
     * the reference is final, but its fields are set in place.
     */
    public static final ServerInfo serverInfo = new ServerInfo();

    /**
     * Route id to Route for every cached route, disabled ones included; only enabled routes also
     * get a RouteDefinition in the local repository.
     */
    private static Map<String, Route> routeMap = new ConcurrentHashMap<>(100);

    //网关访问客户端请求黑白名单过滤
    private static Map<String, BlackWhiteList> gatewayValveACLMap = new ConcurrentHashMap<>(20);

    private static Map<String, WebServer> webServers = new ConcurrentHashMap<>(20);

    //网关访问客户端请求重定向
    private static Map<String, List<GatewayRedirct>> gatewayRedirctMap = new ConcurrentHashMap<>(20);

    //存储网关日志配置信息
    private static Map<String, GatewayLogSetting> gatewayLogSettingMap = new ConcurrentHashMap<>(10);

    //存储网关安全配置信息
    private static Map<String, SecuritySetting> gatewaySecuritySettingMap = new ConcurrentHashMap<>(10);

    //存储网关信息
    private static Map<String, GatewayInfo> gatewayInfoMap = new ConcurrentHashMap<>(20);

    //存储网关跨域请求
    private static Map<String, GatewayCors> gatewayCorsMap = new ConcurrentHashMap<>(10);

    /**
     * 网关TRACE信息
     */
    private static Map<String, Map<String, String>> traceMap = new ConcurrentHashMap<>(50);

    /**
     * Keyed by the Redis key of the offline-interface list, so at startup it holds at most one
     * entry, whose value is the list parsed from that key.
     */
    private static Map<String, List<String>> apiDownMap = new ConcurrentHashMap<>(50);

    //调用规则
    private static Map<String, ApiInvokeRule> apiInvokeInfoMap = new ConcurrentHashMap<>(50);

    /**
     * Keyed by the Redis key of each token record, both at startup and in the token update
     * handler; apiHeaderTokenMap holds the same records keyed by token value.
     */
    private static Map<String, ApiOperationToken> apiOperationTokenMap = new ConcurrentHashMap<>(50);

    /**
     * Raw entries of a Redis hash. Reloading reassigns this field instead of clearing it, so a
     * reference taken earlier from the getter keeps the old contents.
     */
    private static Map<Object, Object> apiCodeMappingMap = new ConcurrentHashMap<>();

    private static Map<Object, Object> apiCodeMappingPathMap = new ConcurrentHashMap<>();

    //redis中存储的以.分隔的键值
    private static Map<String ,String> keyValueMap = new ConcurrentHashMap<>();

    /**
     * token校验状态的map
     */
    private static final Map<String, Boolean> apiStatusMap = new ConcurrentHashMap<>(10);

    /**
     * Token string to its record, so a lookup by header token needs no scan of
     * apiOperationTokenMap; setApiOperationTokenMap and removeApiOperationTokenMap keep the two
     * maps paired.
     */
    private static Map<String, ApiOperationToken> apiHeaderTokenMap = new ConcurrentHashMap<>(50);

    private static Map<String, ESBAlarmConfigInfo> alarmConfigInfoMap = new ConcurrentHashMap<>(50);

    /**
     * Keyed by alarm type name; startup fills at most the RESOURCE_ALARM and SECURITY_ALARM
     * entries for this gateway.
     */
    private static Map<String, ESBAlarmConfigRelation> esbAlarmConfigRelationMap = new ConcurrentHashMap<>(2);

    //前缀和应用code对应关系
    private static Map<String, List<Map<String, String>>> apiRouteSetEnvironmentMap = new ConcurrentHashMap<>(50);

    //redis缓存更新方法
    private static Map<Predicate<String>, RedisAction<String, String, Boolean>> actionMap = new ConcurrentHashMap<>(20);

    /** 存储临时token*/
    private static Map<String, SamOperationTest> temporaryTokenKeyMap = new ConcurrentHashMap<>(50);

    /**
     * 异常字典缓存
     */
    private static Map<String, ApiExceptionDict> exceptionDictMap = new ConcurrentHashMap<>(50);

    /**
     * 业务校验规则缓存，
     */
    private static Map<String, ApiResultCheckConfig> resultCheckConfigMap = new ConcurrentHashMap<>(50);

    /**
     * 系统接口的白名单配置(业务系统code,ips，支持网段设置)
     */
    private static Map<String, List<String>> systemWhiteIpMap = new ConcurrentHashMap<>();

    /**
     * Local store of RouteDefinitions. setRoute, delRoute and clear keep it in line with routeMap,
     * and the gateway rereads it when a RefreshRoutesEvent is published.
     */
    @Autowired
    private LocalRouteDefinitionRepository routeDefinitionRepository;

    /**
     * Spring sets this through setApplicationEventPublisher while it initialises the bean, before
     * startup events fire; refreshRoutes needs it to be non-null.
     */
    private ApplicationEventPublisher publisher;

    public static Map<String, ESBAlarmConfigInfo> getAlarmConfigInfoMap() {
        return alarmConfigInfoMap;
    }

    /**
     * Replaces the whole map reference, so a caller still holding the previous map keeps reading
     * the old one.
     */
    public static void setAlarmConfigInfoMap(Map<String, ESBAlarmConfigInfo> alarmConfigInfoMap) {
        ApiGatewayCache.alarmConfigInfoMap = alarmConfigInfoMap;
    }

    /**
     * 获取指定告警类型的配置信息
     */
    public static ESBAlarmConfigRelation getEsbAlarmConfigRelation(String alarmType) {
        // Returns null when no policy of that type has been loaded; the keys are alarm type names
        // such as AlarmType.RESOURCE_ALARM.name().
        return ApiGatewayCache.esbAlarmConfigRelationMap.get(alarmType);
    }

    public static void putEsbAlarmConfigRelation(String alarmType, ESBAlarmConfigRelation esbAlarmConfigRelation) {
        ApiGatewayCache.esbAlarmConfigRelationMap.put(alarmType, esbAlarmConfigRelation);
    }

    public static Map<String, Route> getRouteMap() {
        return routeMap;
    }

    public static Map<String, ApiOperationToken> getApiHeaderTokenMap() {
        return apiHeaderTokenMap;
    }

    public static void setApiHeaderTokenMap(String token, ApiOperationToken apiOperationToken) {
        ApiGatewayCache.apiHeaderTokenMap.put(token, apiOperationToken);
    }

    public static Map<String, Boolean> getApiStatusMap() {
        return apiStatusMap;
    }

    public static Map<String, ApiOperationToken> getApiOperationTokenMap() {
        return apiOperationTokenMap;
    }

    /**
     * apiOperationToken must be non-null because getToken is called on it. A record with an empty
     * token string is stored only under its key and cannot be found by header token.
     */
    public static void setApiOperationTokenMap(String uriAndMethod, ApiOperationToken apiOperationToken) {
        ApiGatewayCache.apiOperationTokenMap.put(uriAndMethod, apiOperationToken);
        if(StringUtils.isNotEmpty(apiOperationToken.getToken())) {
            setApiHeaderTokenMap(apiOperationToken.getToken(), apiOperationToken);
        }
    }

    /**
     * Removes the record by key, then drops the header entry named by the removed record's token;
     * an unknown key changes nothing.
     */
    public static void removeApiOperationTokenMap(String uriAndMethod) {
        ApiOperationToken apiOperationToken = ApiGatewayCache.apiOperationTokenMap.remove(uriAndMethod);
        if (apiOperationToken != null && apiOperationToken.getToken() != null) {
            ApiGatewayCache.apiHeaderTokenMap.remove(apiOperationToken.getToken());
        }
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Reports the route cache type name as this cache's type.
     */
    @Override
    public String getType() {
        return GtwCacheType.route.name();
    }

    public static Map<String, BlackWhiteList> getGatewayValveAclMap() {
        return gatewayValveACLMap;
    }

    public void setGatewayValveAclMap(BlackWhiteList blackWhiteList, String key) {
        gatewayValveACLMap.put(key, blackWhiteList);
    }

    public static Map<String, List<GatewayRedirct>> getGatewayRedirctMap() {
        return gatewayRedirctMap;
    }

    public void setGatewayRedirctMap(List<GatewayRedirct> gatewayRedirctList, String key) {
        gatewayRedirctMap.put(key, gatewayRedirctList);
    }

    public static Map<String, GatewayCors> getGatewayCorsMap() {
        return gatewayCorsMap;
    }

    /**
     * Every put is followed by a refresh of the CORS filter; delGatewayCorsMap refreshes it after
     * clearing in the same way.
     */
    public void setGatewayCorsMap(GatewayCors gatewayCors, String key) {
        gatewayCorsMap.put(key, gatewayCors);
        gatewayCorsFilter.refresh();
    }

    public static Map<String, GatewayLogSetting> getGatewayLogSettingMap() {
        return gatewayLogSettingMap;
    }

    public void setGatewayLogSettingMap(GatewayLogSetting gatewayLogSetting, String key) {
        gatewayLogSettingMap.put(key, gatewayLogSetting);
    }

    public static Map<String, SecuritySetting> getGatewaySecuritySettingMap() {
        return gatewaySecuritySettingMap;
    }

    public void setGatewaySecuritySettingMap(SecuritySetting securitySetting, String key) {
        gatewaySecuritySettingMap.put(key, securitySetting);
    }

    public static Map<String, GatewayInfo> getGatewayInfoMap() {
        return gatewayInfoMap;
    }

    /**
     * Besides caching the info, this sets the global pause flag on PredicateHandlerMapping. A
     * status equal to the STATUS_OPEN code sets it TRUE, any other status sets it FALSE, and a
     * null info leaves the flag unchanged.
     */
    public void setGatewayInfoMap(GatewayInfo gatewayInfo, String key) {
        gatewayInfoMap.put(key, gatewayInfo);
        if (gatewayInfo != null) {
            if(GatewayStatus.STATUS_OPEN.getCode().equals(gatewayInfo.getStatus())) {
                PredicateHandlerMapping.setPause(Boolean.TRUE);
            } else {
                PredicateHandlerMapping.setPause(Boolean.FALSE);
            }
        }
    }

    /**
     * Starts a new, empty map for one request under key and replaces any earlier map there; the
     * inner map is a plain HashMap, unlike the concurrent outer map.
     */
    public static void createRequestTraceMap(String key) {
        Map<String, String> traceTimeMap = new HashMap<>();
        traceMap.put(key, traceTimeMap);
    }

    public static void removeRequestTraceMap(String key) {
        traceMap.remove(key);
    }

    public static Map<String, String> getTraceMap(String key) {
        return traceMap.get(key);
    }

    /**
     * createRequestTraceMap(id) must have run, and removeRequestTraceMap(id) must not have run
     * yet; otherwise get returns null and the put throws NullPointerException.
     */
    public static void setTraceMap(String id, String key, String value) {
        traceMap.get(id).put(key, value);
    }

    public static Map<String, List<String>> getApiDownMap() {
        return apiDownMap;
    }

    public static void setApiDownMap(String key, List<String> values) {
        apiDownMap.put(key, values);
    }

    public static Map<String, ApiInvokeRule> getApiInvokeInfoMap() {
        return apiInvokeInfoMap;
    }

    public void setApiInvokeInfoMap(String key, ApiInvokeRule apiInvokeRule) {
        apiInvokeInfoMap.put(key, apiInvokeRule);
    }

    public void setApiRouteSetEnvironmentMap(List<Map<String, String>> routeSetEnvironmentList, String key) {
        apiRouteSetEnvironmentMap.put(key, routeSetEnvironmentList);
    }

    public static Map<String, List<Map<String, String>>> getApiRouteSetEnvironmentMap() {
        return apiRouteSetEnvironmentMap;
    }

    public static Map<Predicate<String>, RedisAction<String, String, Boolean>> getActionMap() {
        return actionMap;
    }

    public static Map<String, WebServer> getWebServers() {
        return webServers;
    }

    public static Map<String, SamOperationTest> getTemporaryTokenKeyMap() {
        return temporaryTokenKeyMap;
    }

    public static void setTemporaryTokenKeyMap(String key, SamOperationTest value) {
        ApiGatewayCache.temporaryTokenKeyMap.put(key, value);
    }

    /**
     * Empties the route cache and the local RouteDefinition repository but does not publish a
     * RefreshRoutesEvent itself.
     */
    @Override
    public void clear() {
        log.info("Clear route cache");
        routeMap.clear();
        log.info("Clear route definition repository");
        routeDefinitionRepository.clear();
    }

    /**
     * Runs once per startup from onApplicationEvent. Gateway settings load first, then routes,
     * then initActionMap, which registers the update handlers and reads the code-mapping hashes;
     * initTokenMap reads the same hashes right after and replaces both map references. The loaders
     * run in sequence without a shared try, so an exception in one, such as a non-numeric
     * responseCode in the result-check loader, leaves load and skips every loader after it.
     */
    @Override
    public void load() {
        loadGatewayConfigs();
        loadRoutes();
        initActionMap();
        initTokenMap();
        loadGatewayAppCode();
        loadApiDownMap();
        initTemporaryTokenMap();
        initExceptionDictCache();
		initPolicyCache();
		initResultCheckConfigCache();
		initResourceAlarmCache();
		initSystemWhiteIpCache();
        loadServerInfo();
    }

    private void initTokenMap() {
        // A missing setting turns validation on. Otherwise Boolean.valueOf gives TRUE only for
        // "true" in any letter case, so "yes" or "1" turn it off.
        String tokenSetting = redisTemplate.opsForValue().get("gateway-token-validate-setting");
        getApiStatusMap().put("gateway-token-validate-setting", Objects.isNull(tokenSetting) ? Boolean.TRUE :
            Boolean.valueOf(tokenSetting));

        Set<String> keys = redisTemplate.keys("OPERATION-TOKEN-INFO*");
        // Without token keys only the tokens are skipped; the mappings below are still loaded.
        List<String> keyList = Objects.isNull(keys) ? new ArrayList<>() : new ArrayList<>(keys);
        // multiGet is called only for a non-empty key list; otherwise values stays null and the
        // token loop is skipped.
        List<String> values = keyList.isEmpty() ? null : redisTemplate.opsForValue().multiGet(keyList);
        if (Objects.nonNull(values) && values.size() > 0) {
            // values.toString() joins the strings as "[v1, v2]", which parses as one JSON array
            // when each value is a JSON object; a key that expired between keys and multiGet gives
            // a null value, printed as null and parsed as a null element.
            List<ApiOperationToken> list = JSON.parseArray(values.toString(), ApiOperationToken.class);
            // Keys and parsed records are paired by position. The iterator advances before the
            // null check, so skipping a null record keeps later pairs aligned: keys [A, B, C] with
            // B expired give records [a, null, c], and only A→a and C→c are stored.
            Iterator<String> it = keyList.iterator();
            for (ApiOperationToken apiOperationToken : list) {
                if (it.hasNext()) {
                    String key = it.next();
                    if (apiOperationToken == null) {
                        continue;
                    }
                    setApiOperationTokenMap(key, apiOperationToken);
                }
            }
        }

        //只考虑接口编号前缀和url的映射
        apiCodeMappingMap = redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping");
        apiCodeMappingPathMap = redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");

        // Keys matching this pattern are copied with their values; multiGet returns values in the
        // same order as splitKeyList, so index i pairs key and value.
        Set<String> keysOfSplit = redisTemplate.keys("*.*-*.*.*.*");
        List<String> splitKeyList = new ArrayList<>(keysOfSplit);
        List<String> splitValueList = redisTemplate.opsForValue().multiGet(splitKeyList);
        for (int i = 0; i < splitKeyList.size(); i++) {
            keyValueMap.put(splitKeyList.get(i), splitValueList.get(i));
        }

    }

    /**
     * 初始化临时token缓存
     */
    private void initTemporaryTokenMap() {
        // Each value under a key starting with "token" is a JSON array of SamOperationTest
        // records, stored by their token string; an empty key set or an empty result leaves the
        // map untouched.
        Set<String> keys = redisTemplate.keys("token*");
        if (Objects.isNull(keys) || keys.size() == 0){
            return;
        }
        List<String> keyList = new ArrayList<>(keys);
        List<String> values = redisTemplate.opsForValue().multiGet(keyList);
        if (Objects.isNull(values) || values.size() == 0){
            return;
        }
        // setTemporaryTokenMapByValue catches and logs a bad value, so the loop goes on with the
        // next value.
        for (String value : values){
            setTemporaryTokenMapByValue(value);
        }
    }

	/**
	 * 初始化策略缓存
	 */
	private void initPolicyCache() {
		// Configs and relations are separate key families. When no config key exists, the method
		// returns before any relation is read.
		Set<String> configKeys = redisTemplate.keys("esb-policy-config-*");
		if (Objects.isNull(configKeys) || configKeys.size() == 0) {
			return;
		}
		List<String> policyConfigs = redisTemplate.opsForValue().multiGet(configKeys);
		if (Objects.nonNull(policyConfigs)) {
			policyConfigs.forEach(data->{
                // 加载policy信息
                ApiPolicy policy = JsonUtils.toObject(data, ApiPolicy.class);
                // addPolicyConfig receives only the policy object, so any key it is stored under
                // comes from the policy's own fields.
                Optional.ofNullable(policy).ifPresent(PolicyConfigCacheUtil::addPolicyConfig);

            });
		}
		Set<String> relationKeys = redisTemplate.keys("esb-policy-relation-*");
		if (Objects.isNull(relationKeys) || relationKeys.size() == 0) {
			return;
		}
		List<String> policyRelations = redisTemplate.opsForValue().multiGet(relationKeys);
		if (Objects.nonNull(policyRelations)) {
            policyRelations.forEach(data->{
                // 加载relation信息
                ApiPolicyRelation relation = JsonUtils.toObject(data, ApiPolicyRelation.class);
                // At startup the relation key is rebuilt as the same prefix plus
                // keyGenerator.generateCacheKey(relation). The live relation handler stores under
                // the raw Redis key, so both land on one entry only when generateCacheKey gives
                // the same suffix as the Redis key.
                Optional.ofNullable(relation)
                    .ifPresent(relation1->PolicyConfigCacheUtil.addPolicyRelation("esb-policy-relation-" + keyGenerator.generateCacheKey(relation1), relation1));

            });
		}
	}

    /**
     * 异常字典缓存初始化
     */
    private void initExceptionDictCache() {
        // Entries keep the whole Redis key, prefix included, which is how the live
        // exception-dictionary handler keys them too; each key costs one GET.
        Set<String> keys = redisTemplate.keys("EX-TOKEN-INFO*");
        if (Objects.isNull(keys) || keys.size() == 0){
            return;
        }
        for (String key : keys) {
            // 对redis中的数据进行解析
            String value = redisTemplate.opsForValue().get(key);
            ApiExceptionDict apiExceptionDict = JsonUtils.toObject(value, ApiExceptionDict.class);
            exceptionDictMap.put(key, apiExceptionDict);
        }
    }

    /**
     * 初始化业务校验配置缓存
     */
    private void initResultCheckConfigCache() {
        Set<String> keys = redisTemplate.keys("ESB-RESULT-CHECK-CONFIG-*");
        if (Objects.isNull(keys) || keys.size() == 0){
            return;
        }
        for (String key : keys) {
            // 对redis中的数据进行解析
            String value = redisTemplate.opsForValue().get(key);
            JSONObject resultCheck = JSONObject.parseObject(value);
            if(Objects.nonNull(resultCheck)) {
                ApiResultCheckConfig config = new ApiResultCheckConfig();
                config.setInterfaceCode(resultCheck.getString("interfaceCode"));
                config.setSystemCode(resultCheck.getString("systemCode"));
                // Only the exact string "ON" enables the check. Any other value, or a missing one,
                // stores it as disabled.
                config.setEnable("ON".equals(resultCheck.getString("enable")));
                // checkType "DEFAULT" selects condition checking against the parsed conditions
                // list; any other value selects a custom checker class instead.
                config.setConditionCheck("DEFAULT".equals(resultCheck.getString("checkType")));
                String checkConditions = resultCheck.getString("config");
                if(StringUtils.isNotEmpty(checkConditions)) {
                    List<ApiResultCheckCondition> conditions = JSONArray.parseArray(checkConditions,
                        ApiResultCheckCondition.class);
                    config.setCheckConditions(conditions);
                }
                String responseCode = resultCheck.getString("responseCode");
                if(StringUtils.isNotEmpty(responseCode)) {
                    // A non-numeric responseCode throws NumberFormatException, which is not caught
                    // here and leaves the method; an empty or missing code leaves the response
                    // code unset.
                    config.setResponseCode(Integer.parseInt(responseCode));
                }
                config.setResponseBody(resultCheck.getString("responseBody"));
                if(!config.isConditionCheck()) {
                    String checkClass = resultCheck.getString("checkClass");
                    // The class is found by name and built with its no-argument constructor. A
                    // missing class, a failed constructor or a type that is not an
                    // IHttpResponseChecker is logged, and the config is still cached without a
                    // checker.
                    try {
                        IHttpResponseChecker httpResponseChecker = (IHttpResponseChecker) Class.forName(checkClass)
                            .newInstance();
                        config.setCheckClass(httpResponseChecker);
                    } catch (Exception e) {
                        log.error("接口["+config.getInterfaceCode()+"]加载自定义业务校验类失败", e);
                    }
                }
                // 解析key
                key = key.substring("ESB-RESULT-CHECK-CONFIG-".length());
                resultCheckConfigMap.put(key, config);
            }
        }
    }

    private void initResourceAlarmCache() {
        // Alarm configs are stored under the key with the ESB_ALARM prefix removed; the live alarm
        // handler strips the same prefix, so both sources share one key space.
        Set<String> alarmKeys = redisTemplate.keys(GatewayConstants.ESB_ALARM + "*");
        if (Objects.isNull(alarmKeys) || alarmKeys.size() == 0) {
            return;
        }
        for (String key : alarmKeys) {
            // 对redis中的数据进行解析
            String alarmMap = redisTemplate.opsForValue().get(key);
            ESBAlarmConfigInfo alarmConfig = JsonUtils.toObject(alarmMap, ESBAlarmConfigInfo.class);
            // 解析key
            key = key.substring(GatewayConstants.ESB_ALARM.length());
            alarmConfigInfoMap.put(key, alarmConfig);
        }

        // 加载资源告警策略
        String resourceAlarm = redisTemplate.opsForValue().get(GatewayConstants.ESB_ALARM_RELATION + AlarmType.RESOURCE_ALARM + gatewayCode);
        if (StringUtils.isNotEmpty(resourceAlarm)) {
            ESBAlarmConfigRelation relation = JSON.parseObject(resourceAlarm, ESBAlarmConfigRelation.class);
            esbAlarmConfigRelationMap.put(AlarmType.RESOURCE_ALARM.name(), relation);
        }

        // 加载安全告警策略
        String securityAlarm = redisTemplate.opsForValue()
            .get(GatewayConstants.ESB_ALARM_RELATION + AlarmType.SECURITY_ALARM + gatewayCode);
        if (StringUtils.isNotEmpty(securityAlarm)) {
            ESBAlarmConfigRelation relation = JSON.parseObject(securityAlarm, ESBAlarmConfigRelation.class);
            esbAlarmConfigRelationMap.put(AlarmType.SECURITY_ALARM.name(), relation);
        }
    }

    private void initSystemWhiteIpCache() {
        // Each key's suffix after WHITE_LIST_KEY is a system code, and its value is a JSON array
        // of IP strings or network ranges.
        Set<String> whiteLists = redisTemplate.keys(GatewayConstants.WHITE_LIST_KEY+"*");
        if (Objects.isNull(whiteLists) || whiteLists.isEmpty()) {
            return;
        }
        for (String key : whiteLists) {
            String value = redisTemplate.opsForValue().get(key);
            // 解析key
            String systemCode = key.substring(GatewayConstants.WHITE_LIST_KEY.length());
            systemWhiteIpMap.put(systemCode, JsonUtils.toObjectList(value, String.class));
        }
    }

    private void loadServerInfo() {
        // The file is named "info" in the working directory: with user.dir "/opt/gw" on Unix it is
        // "/opt/gw/info".
        String dir = System.getProperty("user.dir");
        // 获取info文件
        File infoFile = new File(dir + File.separator + "info");
        if (infoFile.exists()) {
            Properties prop = new Properties();
            try (FileInputStream fis = new FileInputStream(infoFile)) {

                // 加载配置文件
                prop.load(fis);
            } catch (Exception e) {
                log.info("read server info error ", e);
            }
            // After a read failure prop is empty, so getProperty returns null for all four fields;
            // the defaults below apply only when the file does not exist.
            serverInfo.setServerIp(prop.getProperty("serverIp"));
            serverInfo.setServerPort(prop.getProperty("serverPort"));
            serverInfo.setServerName(prop.getProperty("serverName"));
            serverInfo.setServerGroupId(prop.getProperty("serverGroupId"));
        } else {
            // Fixed values used when no info file exists; the group id is an empty string rather
            // than null.
            serverInfo.setServerName("API-GATEWAY");
            serverInfo.setServerIp("127.0.0.1");
            serverInfo.setServerPort("6201");
            serverInfo.setServerGroupId("");
        }
    }

    /**
     * 缓存临时Token
     */
    private void setTemporaryTokenMapByValue(String value) {
        // The value is parsed into a raw List whose elements fastjson2 builds as JSONObjects,
        // which are Maps. Each one is converted to a SamOperationTest and stored under its token.
        // Any exception ends the processing of this value, and entries already stored from it stay
        // in place.
        try {
            List<Map<String, String>> samOperationTestList = JSON.parseObject(value, List.class);
            if (samOperationTestList != null && samOperationTestList.size() > 0) {
                for (Map<String, String> samOperationTestMap : samOperationTestList) {
                    SamOperationTest samOperationTest = BeanUtil.mapToBean(samOperationTestMap, SamOperationTest.class, true);
                    setTemporaryTokenKeyMap(samOperationTest.getToken(), samOperationTest);
                }
            }
        }catch (Exception e){
            log.info("加载临时token信息进缓存报错", e);
        }
    }

    /**
     * Each loader reads one Redis key named by keyGenerator and caches the parsed object under
     * that same key, so a live update that arrives under the same key overwrites the startup
     * entry.
     */
    private void loadGatewayConfigs() {
        // 黑白名单列表
        loadBlackWhiteList();

        //网关重定向列表
        loadGatewayRedirct();

        //网关日志配置
        loadGatewayLogSetting();

        //网关安全配置
        loadGatewaySecuritySetting();

        //网关配置信息
        loadGatewayInfo();

        //网关跨域配置
        loadGatewayCors();
    }


    /**
     * 加载下线的接口信息
     */
    private void loadApiDownMap() {
        // The list is cached under its own Redis key; a missing or empty value leaves the map as
        // it was.
        String redisKey = keyGenerator.apiInterfaceForbid();
        String value = redisTemplate.opsForValue().get(redisKey);
        if(StringUtils.isNotEmpty(value)) {
            List<String> offLineList = JsonUtils.toObject(value, List.class);
            setApiDownMap(redisKey, offLineList);
        }
    }

    private void loadGatewayCors() {
        // Goes through setGatewayCorsMap, so the CORS filter is refreshed at startup as well.
        String redisKey = keyGenerator.gatewayCorsPattern();
        String corsMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(corsMap)) {
            GatewayCors gatewayCors = JsonUtils.toObject(corsMap, GatewayCors.class);
            setGatewayCorsMap(gatewayCors, redisKey);
        }
    }

    private void loadGatewayInfo() {
        String redisKey = keyGenerator.gatewayInfoPattern();
        String infoMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(infoMap)) {
            GatewayInfo gatewayInfo = JsonUtils.toObject(infoMap, GatewayInfo.class);
            this.setGatewayInfoMap(gatewayInfo, redisKey);
        }
    }

    private void loadGatewaySecuritySetting() {
        String redisKey = keyGenerator.gatewaySecuritySettingPattern();
        String securitySettingMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(securitySettingMap)) {
            SecuritySetting securitySetting = JsonUtils.toObject(securitySettingMap, SecuritySetting.class);
            this.setGatewaySecuritySettingMap(securitySetting, redisKey);
        }
    }

    /**
     * Gateway-level and global API log settings share one map and are told apart only by their
     * Redis keys, so a reader must pick the key it wants.
     */
    private void loadGatewayLogSetting() {
        String redisKey = keyGenerator.gatewayLogSettingPattern();
        String logSettingMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(logSettingMap)) {
            GatewayLogSetting logSetting = JsonUtils.toObject(logSettingMap, GatewayLogSetting.class);
            this.setGatewayLogSettingMap(logSetting, redisKey);
        }

        String apiRedisKey = keyGenerator.esbGlobalLogSettingPattern();
        String apiLogSettingMap = redisTemplate.opsForValue().get(apiRedisKey);
        if (!StringUtils.isEmpty(apiLogSettingMap)) {
            GatewayLogSetting apiLogSetting =JsonUtils.toObject(apiLogSettingMap, GatewayLogSetting.class);
            this.setGatewayLogSettingMap(apiLogSetting, apiRedisKey);
        }
    }

    private void loadBlackWhiteList() {
        String redisKey = keyGenerator.gatewayValveAclPattern();
        String blackWhiteListMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(blackWhiteListMap)) {
            BlackWhiteList blackWhiteList = JsonUtils.toObject(blackWhiteListMap, BlackWhiteList.class);
            this.setGatewayValveAclMap(blackWhiteList, redisKey);
        }
    }

    private void loadGatewayRedirct() {
        String redisKey = keyGenerator.gatewayRedirectPattern();
        String gatewayRedirectMap = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(gatewayRedirectMap)) {
            List<GatewayRedirct> gatewayRedirectList = JsonUtils.toObject(gatewayRedirectMap, List.class);
            this.setGatewayRedirctMap(gatewayRedirectList, redisKey);
        }
    }

    /**
     * Caches every route from the repository, each setRoute call publishing its own refresh event,
     * and writes the gRPC proto files stored in Redis.
     */
    public void loadRoutes() {
        routeRepository.fuzzyQuery().forEach(this::setRoute);
        // The template and key generator are handed to ProtoFileUtils before initProtoFile is
        // called.
        ProtoFileUtils.initBeans(redisTemplate, keyGenerator);
        ProtoFileUtils.initProtoFile();
        log.info("Routes load already");
    }

    //加载前缀和应用code对应关系
    private void loadGatewayAppCode() {
        // The parsed list of maps is cached under the Redis key that holds it; an empty value
        // caches nothing.
        String redisKey = keyGenerator.routeSetEnvironment();
        String gatewayAppCode = redisTemplate.opsForValue().get(redisKey);
        if(!StringUtils.isEmpty(gatewayAppCode)) {
            List<Map<String, String>> gatewayAppCodeList = JsonUtils.toObject(gatewayAppCode, List.class);
            this.setApiRouteSetEnvironmentMap(gatewayAppCodeList, redisKey);
        }
    }

    /**
     * routeMap receives the route whatever its state. The RouteDefinition is parsed from ruleJson;
     * for an enabled route its id and order are overwritten with the Route's own values, so it is
     * saved under the Route's id whatever ruleJson contains. A disabled route is deleted by id,
     * which also removes a definition saved while it was enabled. Each call then publishes a
     * refresh event.
     */
    public void setRoute(Route route) {
        log.info("Cache route {}", JsonUtils.toJson(route));
        routeMap.put(route.getId(), route);

        RouteDefinition routeDefinition = toRouteDefinition(route);
        if(route.getState() == Route.Status.ENABLED) {
            routeDefinition.setId(route.getId());
            routeDefinition.setOrder(route.getOrder());
            log.info("Route is enabled, save RouteDefinition: {}", JsonUtils.toJson(routeDefinition));
            routeDefinitionRepository.save(Mono.just(routeDefinition));
        }else {
            log.info("Route is disabled, delete RouteDefinition, id = {}", route.getId());
            routeDefinitionRepository.delete(Mono.just(route.getId()));
        }
        refreshRoutes();
    }

    /**
     * Removes the route from both stores and publishes a refresh event; an unknown id still
     * publishes one.
     */
    public void delRoute(String routeId) {
        routeMap.remove(routeId);
        routeDefinitionRepository.delete(Mono.just(routeId));
        refreshRoutes();
    }

    private RouteDefinition toRouteDefinition(Route route) {
        return JsonUtils.toObject(route.getRuleJson(), RouteDefinition.class);
    }

    /**
     * Calls are serialised on this bean's monitor, so concurrent route updates publish their
     * events one at a time.
     */
    public synchronized void refreshRoutes() {
        log.info("Publish refresh routes event");
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }

    /**
     * Returns the cached route or null.
     */
    public Route getRoute(String routeId) {
        return routeMap.get(routeId);
    }

    /**
     * Registers one handler per Redis key family in the static actionMap, each keyed by a
     * predicate on the Redis key. A handler receives the key, the value string and a flag; every
     * handler here treats true as a value to parse and cache, and false as removal.
     * applicationName is read once and captured by the route handler.
     */
    public void initActionMap() {
        String applicationName = env.getProperty("spring.application.name");
        //远程传送临时token
        actionMap.put((key) -> keyGenerator.isTemporaryTokenKey(key), (key, ops, flg) -> {
            // Removal clears every temporary token, not only those that came from this key.
            if(flg){
                log.info("加载临时token信息进缓存, key = {}", key);
                setTemporaryTokenMapByValue(ops);
            } else {
                log.info("清除临时token信息: {}", key);
                this.delTemporaryTokenKey();
            }
        });
        // 告警策略被修改
        actionMap.put((key)-> keyGenerator.isESBAlarmConfigRelationKey(key), ((key, values, flg) -> {
            // A new relation is stored under the alarmType taken from its own JSON. On removal, a
            // key containing the RESOURCE_ALARM name removes that entry, and any other key removes
            // the SECURITY_ALARM entry.
            if(flg){
                ESBAlarmConfigRelation relation = JSON.parseObject(values, ESBAlarmConfigRelation.class);
                esbAlarmConfigRelationMap.put(relation.getAlarmType(),relation);
            }else{
                if(key.contains(AlarmType.RESOURCE_ALARM.name())){
                    esbAlarmConfigRelationMap.remove(AlarmType.RESOURCE_ALARM.name());
                }else{
                    esbAlarmConfigRelationMap.remove(AlarmType.SECURITY_ALARM.name());
                }
            }
        }));
        //添加路由
        actionMap.put((key) -> keyGenerator.isRouteKey(key), (key, ops, flg) -> {
            if(flg){
                Route route = JsonUtils.toObject(ops, Route.class);
                //只加载所属应用的路由
                if (route.getGatewayCode().equals(applicationName)) {
                    log.info("Send route {} to cache", key);
                    this.setRoute(route);
                }
            } else {
                // The route id is the text between the last '[' and the last ']' of the key: a key
                // ending in "[r42]" deletes route r42.
                String routeId = key.substring(key.lastIndexOf("[") + 1, key.lastIndexOf("]"));
                log.info("Delete route {} from cache", key);
                delRoute(routeId);
            }
        });

        //添加token信息
        actionMap.put((key) -> keyGenerator.isApiTokenKey(key), (key, ops, flg) -> {
            // The value is parsed before the branch, and the parsed record is used only for
            // writes; removal works by key alone.
            ApiOperationToken apiOperationToken = JSON.parseObject(ops, ApiOperationToken.class);
            if(flg){
                if (apiOperationToken != null) {
                    this.setApiOperationTokenMap(key, apiOperationToken);
                }
            } else {
                this.removeApiOperationTokenMap(key);
            }
        });

        //清除缓存
        actionMap.put((key) -> keyGenerator.isActionExpelCachesKey(key), (key, ops, flg) -> {
            if(flg){
                // The key already names this gateway; the value is an array of cache type names,
                // and only "all" or "route" currently clear anything.
                String[] cacheTypes = JsonUtils.toObject(ops, String[].class);
                log.info("Expel caches: {}", org.apache.commons.lang.StringUtils.join(cacheTypes, ","));
                expelCaches(new HashSet<>(Arrays.asList(cacheTypes)));
            }
        });

        //网关重定向配置
        actionMap.put((key) -> keyGenerator.isGatewayRedirctKey(key), (key, ops, flg) -> {
            // Removal clears the whole redirect map, whatever key it was loaded under.
            if(flg){
                log.info("加载网关重定向信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewayRedirctMap(JsonUtils.toObject(ops,List.class), key);
            } else {
                log.info("清除网关重定向信息: {}", key);
                this.delGatewayRedirctMap();
            }
        });

        //网关黑白名单(需匹配pattern)
        actionMap.put((key) -> keyGenerator.isGatewayValveAclKey(key), (key, ops, flg) -> {
            // Removal clears every ACL entry, not only the one for this key.
            if(flg){
                log.info("加载网关黑白名单信息信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewayValveAclMap(JsonUtils.toObject(ops, BlackWhiteList.class), key);
            } else {
                log.info("清除网关黑白名单信息: {}", key);
                this.delGatewayValveAclMap();
            }
        });

        //网关证书信息(需匹配pattern)
        actionMap.put((key) -> keyGenerator.isGatewayCredentialKey(key), (key, ops, flg) -> {
            if(flg){
                log.info("加载网关证书信息, key = {}", key);
            } else {
                log.info("清除网关证书信息: {}", key);
            }
        });

        //添加网关配置信息
        actionMap.put((key) -> keyGenerator.isGatewayInfoKey(key), (key, ops, flg) -> {
            // Only writes are handled, so a removal of this key leaves the cached info and the
            // pause flag as they were.
            if(flg){
                log.info("加载网关信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewayInfoMap(JsonUtils.toObject(ops, GatewayInfo.class), key);
            }
        });


        //添加网关日志配置信息
        actionMap.put((key) -> keyGenerator.isGatewayLogSettingKey(key), (key, ops, flg) -> {
            // Removal clears the whole log-setting map, which drops both the gateway-level and the
            // global API entry, even when only one key was removed.
            if(flg){
                log.info("加载网关日志配置信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewayLogSettingMap(JsonUtils.toObject(ops, GatewayLogSetting.class), key);
            } else {
                log.info("清除网关日志配置信息: {}", key);
                this.delGatewayLogSettingMap();
            }
        });

        //添加网关安全配置信息
        actionMap.put((key) -> keyGenerator.isGatewaySecuritySettingKey(key), (key, ops, flg) -> {
            // Removal clears every security setting held in the map.
            if(flg){
                log.info("加载网关安全配置信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewaySecuritySettingMap(JsonUtils.toObject(ops, SecuritySetting.class), key);
            } else {
                log.info("清除网关安全配置信息: {}", key);
                this.delGatewaySecuritySettingMap();
            }
        });

        //添加网关跨域信息
        actionMap.put((key) -> keyGenerator.isGatewayCorsKey(key), (key, ops, flg) -> {
            // Both branches end in a CORS filter refresh through the set and clear methods.
            if(flg){
                log.info("加载网关跨域信息进缓存, ops = {}, key = {}", ops, key);
                this.setGatewayCorsMap(JsonUtils.toObject(ops, GatewayCors.class), key);
            } else {
                log.info("清除网关跨域信息: {}", key);
                this.delGatewayCorsMap();
            }
        });

        //加载sentinel熔断访问配置
        actionMap.put((key) -> keyGenerator.isGatewaySystemRuleKey(key), (key, ops, flg) -> {
            // A removal is ignored, so the last Sentinel system rule stays in force.
            if(flg){
                log.info("加载sentinel访问保护, ops = {}, key = {}", ops, key);
                this.initSystemRule(ops);
            }
        });

        //接口上下线
        actionMap.put((key) -> keyGenerator.isApiInterfaceForbid(key), (key, ops, flg) -> {
            // A write adds or replaces the list under its key; removal clears the whole map.
            if(flg){
                log.info("加载下线的接口进缓存，ops = {}, key = {}", key, ops);
                this.setApiDownMap(key,JsonUtils.toObject(ops, List.class));
            } else {
                log.info("清除下线接口信息：{}", key);
                this.delApiDownMap();
            }
        });

        //接口调用规则
        actionMap.put((key) -> keyGenerator.isApiInvokeRuleInfo(key), (key, ops, flg) -> {
            // The value holds the complete rule set, which replaces all cached rules; removal
            // empties them.
            if(flg){
                log.info("接口调用规则信息进缓存, ops = {}, key = {}", key, ops);
                this.setApiInvokeInfoMapCache(ops);
            } else {
                log.info("清除接口调用规则信息：{}", key);
                this.delApiInvokeInfoMap();
            }
        });

        //开启onlinetoken校验
        actionMap.put((key) -> keyGenerator.isTokenValidate(key), (key, ops, flg) -> {
            // A write follows the same rule as at startup: a null value means on, otherwise only
            // "true" in any case means on. Removal always turns validation off.
            if(flg){
                log.info("开启OnlineToken校验配置, ops = {}, key = {}", key, ops);
                getApiStatusMap().put("gateway-token-validate-setting", Objects.isNull(ops) ? Boolean.TRUE :
                    Boolean.valueOf(ops));
            } else {
                log.info("关闭OnlineToken校验配置：{}", key);
                getApiStatusMap().put("gateway-token-validate-setting", Boolean.FALSE);
            }
        });

		//添加策略相关信息进缓存
		actionMap.put(keyGenerator::isPolicyKey, (key, ops, flg) -> {
            // The policy is parsed before the branch; writes pass only the policy, while removal
            // passes the raw Redis key to deletePolicyConfig.
            ApiPolicy policy = JsonUtils.toObject(ops, ApiPolicy.class);
			if (flg) {
				log.info("添加策略缓存, ops = {}, key = {}", key, ops);
				if(Objects.nonNull(policy)) {
					PolicyConfigCacheUtil.addPolicyConfig(policy);
				}
			} else {
				log.info("删除策略缓存：{}", key);
				PolicyConfigCacheUtil.deletePolicyConfig(key);
			}
		});
		// Writes and removals both use the raw Redis key as the relation's key.
		actionMap.put(keyGenerator::isPolicyRelationKey, (key, ops, flg) -> {
			if (flg) {
				log.info("添加策略关系缓存, ops = {}, key = {}", key, ops);
                ApiPolicyRelation relation = JsonUtils.toObject(ops, ApiPolicyRelation.class);
                if(Objects.nonNull(relation)) {
                    PolicyConfigCacheUtil.addPolicyRelation(key, relation);
                }
			} else {
				log.info("删除策略关系缓存：{}", key);
				PolicyConfigCacheUtil.deletePolicyRelation(key);
			}
		});
        
        // 添加异常字典缓存
        actionMap.put(keyGenerator::isExDictKey, (key, ops, flg) ->{
            // Entries are keyed by the full Redis key, matching initExceptionDictCache.
            if (flg) {
                log.info("添加异常字典缓存, ops = {}, key = {}", key, ops);
                ApiExceptionDict dict = JsonUtils.toObject(ops, ApiExceptionDict.class);
                exceptionDictMap.put(key, dict);
            }else {
                log.info("删除异常字典缓存：{}", key);
                exceptionDictMap.remove(key);
            }
        } );

        // 添加业务校验配置缓存
        actionMap.put(keyGenerator::isResultCheckConfigKey, (key, ops, flg) -> {
            // Parses the config exactly as initResultCheckConfigCache does, including the ON,
            // DEFAULT and checker-class rules; a change to one parser must be made in the other
            // too, or startup and live updates will cache different objects.
            if (flg) {
                log.info("添加业务校验缓存, ops = {}, key = {}", key, ops);
                JSONObject resultCheck = JSONObject.parseObject(ops);
                if (Objects.nonNull(resultCheck)) {
                    ApiResultCheckConfig config = new ApiResultCheckConfig();
                    config.setInterfaceCode(resultCheck.getString("interfaceCode"));
                    config.setSystemCode(resultCheck.getString("systemCode"));
                    config.setEnable("ON".equals(resultCheck.getString("enable")));
                    config.setConditionCheck("DEFAULT".equals(resultCheck.getString("checkType")));
                    String strConditions = resultCheck.getString("config");
                    if (StringUtils.isNotEmpty(strConditions)) {
                        List<ApiResultCheckCondition> conditions =
                            JSONArray.parseArray(strConditions, ApiResultCheckCondition.class);
                        config.setCheckConditions(conditions);
                    }

                    String responseCode = resultCheck.getString("responseCode");
                    if (StringUtils.isNotEmpty(responseCode)) {
                        config.setResponseCode(Integer.parseInt(responseCode));
                    }
                    config.setResponseBody(resultCheck.getString("responseBody"));
                    if (!config.isConditionCheck()) {
                        String checkClass = resultCheck.getString("checkClass");
                        try {
                            IHttpResponseChecker httpResponseChecker =
                                (IHttpResponseChecker)Class.forName(checkClass).newInstance();
                            config.setCheckClass(httpResponseChecker);
                        } catch (Exception e) {
                            log.error("接口[" + config.getInterfaceCode() + "]加载自定义业务校验类失败", e);
                        }
                    }
                    // 解析key
                    key = key.substring("ESB-RESULT-CHECK-CONFIG-".length());
                    resultCheckConfigMap.put(key, config);
                }
            } else {
                log.info("删除业务校验缓存：{}", key);
                // 解析key
                key = key.substring("ESB-RESULT-CHECK-CONFIG-".length());
                resultCheckConfigMap.remove(key);
            }
        });

        // 添加白名单缓存
        actionMap.put(keyGenerator::isSystemWhiteIpKey, (key, ops, flg) -> {
            // Only writes are handled; the value is a JSON array of IP strings, stored under the
            // system code that follows WHITE_LIST_KEY.
            if (flg) {
                log.info("更新白名单配置缓存, ops = {}, key = {}", key, ops);
                List<String> whiteList = JsonUtils.toObjectList(ops, String.class);
                // 解析key
                key = key.substring(GatewayConstants.WHITE_LIST_KEY.length());
                systemWhiteIpMap.put(key, whiteList);
            }
        });

        // 添加告警缓存
        actionMap.put(keyGenerator::isESBAlarmConfigKey, (key, ops, flg) ->{
            if (flg) {
                log.info("添加告警配置缓存, ops = {}, key = {}", key, ops);
                ESBAlarmConfigInfo alarm = JsonUtils.toObject(ops, ESBAlarmConfigInfo.class);
                // 解析key
                key = key.substring(GatewayConstants.ESB_ALARM.length());
                alarmConfigInfoMap.put(key, alarm);
            }else {
                log.info("删除告警配置缓存：{}", key);
                // 解析key
                key = key.substring(GatewayConstants.ESB_ALARM.length());
                alarmConfigInfoMap.remove(key);
            }
        } );

      // 更新grpc proto文件
      actionMap.put(keyGenerator::isGatewayGrpcProtoKey, (key, ops, flg) -> {
          // The proto file name is the key with every occurrence of the gRPC proto prefix removed:
          // prefix P plus "user.proto" gives "user.proto".
          String grpcPluginKey = keyGenerator.gatewayGrpcProtoKey();
          String protoName = key.replace(grpcPluginKey, "");
          if (flg) {
              log.info("Receive grpc plugin file: {}", protoName);
              // The value is Base64 text; invalid Base64 makes the decoder throw
              // IllegalArgumentException before any file is written.
              byte[] bytes = Base64.getDecoder().decode(ops);
              ProtoFileUtils.initProtoFile(protoName, bytes);
          } else {
              ProtoFileUtils.delete(protoName);
              log.info("delete grpc plugin file：{}", protoName);
          }
      });

        //前缀和应用code对应关系
        actionMap.put((key) -> keyGenerator.isRouteSetEnvironment(key), (key, ops, flg) -> {
            // A write replaces the list under its key; removal clears the whole map.
            if (flg) {
                log.info("前缀和应用code对应关系进缓存, ops = {}, key = {}", key, ops);
                this.setApiRouteSetEnvironmentMap(JsonUtils.toObject(ops, List.class), key);
            } else {
                log.info("清除前缀和应用code对应关系：{}", key);
                this.delApiRouteSetEnvironmentMap();
            }
        });

        actionMap.put(keyGenerator::isPluginVersionJar, (key, ops, flg) -> {
            // The plugin jar description is parsed from JSON and loaded under the Redis key;
            // removal unloads by the same key.
            if (flg) {
                PluginVersionJar pluginVersionJar = JSON.parseObject(ops, PluginVersionJar.class);
                PluginJarLoad.initJar(pluginVersionJar, key);
            } else {
                PluginJarLoad.removeJar(key);
            }
        });


        //只考虑接口编号前缀和url的映射
        log.info("Start loading the mapping relationship between encoding and URL");
        // Loads the two code-mapping hashes; during load, initTokenMap reads them again right
        // after this method returns.
        Map<Object, Object> interfaceCodeMappingMap =
            redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping");
        this.setApiCodeMappingMap(interfaceCodeMappingMap);
        Map<Object, Object> interfaceCodePathMappingMap =
            redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
        this.setApiCodeMappingPathMap(interfaceCodePathMappingMap);
        log.info("The mapping relationship between loading encoding and URL has ended");
    }

    /**
     * Builds one Sentinel SystemRule from JSON. SystemRuleManager.loadRules replaces the whole
     * system rule set with this single rule; a value that parses to null leaves the current rules
     * unchanged.
     */
    public void initSystemRule(String rule) {
        SystemRule systemRule = JsonUtils.toObject(rule, SystemRule.class);
        if(systemRule == null) {
            return;
        }
        SystemRuleManager.loadRules(Collections.singletonList(systemRule));
    }

    private void setApiInvokeInfoMapCache(String str) {
        // The value is a JSON array holding the complete rule set. The map is cleared and then
        // refilled by rule id, so a reader in between sees it empty, and a later rule with a
        // duplicate id replaces the earlier one.
        List<ApiInvokeRule> apiInvokeRules = JSON.parseArray(str, ApiInvokeRule.class);
        delApiInvokeInfoMap();
        apiInvokeRules.forEach(apiInvokeRule -> setApiInvokeInfoMap(apiInvokeRule.getId(), apiInvokeRule));
    }

    /**
     * Only "all" or "route" clear anything: the set {"all"} or {"route", "x"} clears routes, {"x"}
     * does nothing.
     */
    public void expelCaches(Set<String> types) {
        boolean all = types.contains("all");
        if(all || types.contains("route")) {
            this.clear();
        }
    }

    /**
     * Each del method empties its whole map regardless of which key triggered it.
     */
    public void delTemporaryTokenKey() {
        temporaryTokenKeyMap.clear();
    }

    public void delGatewayValveAclMap() {
        gatewayValveACLMap.clear();
    }

    public void delGatewayRedirctMap() {
        gatewayRedirctMap.clear();
    }

    public void delGatewayLogSettingMap() {
        gatewayLogSettingMap.clear();
    }

    public void delGatewaySecuritySettingMap() {
        gatewaySecuritySettingMap.clear();
    }

    public void delGatewayCorsMap() {
        gatewayCorsMap.clear();
        gatewayCorsFilter.refresh();
    }

    public void delApiDownMap() {
        apiDownMap.clear();
    }

    public void delApiInvokeInfoMap() {
        apiInvokeInfoMap.clear();
    }

    public void delApiRouteSetEnvironmentMap() {
        apiRouteSetEnvironmentMap.clear();
    }

    public static Map<Object, Object> getApiCodeMappingMap() {
        return apiCodeMappingMap;
    }

    /**
     * Replaces the map reference; readers who kept the previous map keep the old entries.
     */
    public static void setApiCodeMappingMap(Map<Object, Object> apiCodeMappingMap) {
        ApiGatewayCache.apiCodeMappingMap = apiCodeMappingMap;
    }

    public static Map<Object, Object> getApiCodeMappingPathMap() {
        return apiCodeMappingPathMap;
    }

    public static void setApiCodeMappingPathMap(Map<Object, Object> apiCodeMappingPathMap) {
        ApiGatewayCache.apiCodeMappingPathMap = apiCodeMappingPathMap;
    }

    public static Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    /**
     * Replaces the whole key-value map instead of merging into it.
     */
    public static void setKeyValueMap(Map<String, String> keyValueMap) {
        ApiGatewayCache.keyValueMap = keyValueMap;
    }

    public static Map<String, ApiExceptionDict> getExceptionDictMap() {
        return exceptionDictMap;
    }

    public static Map<String, ApiResultCheckConfig> getResultCheckConfigMap() {
        return resultCheckConfigMap;
    }

    public static Map<String, List<String>> getSystemWhiteIpMap() {
        return systemWhiteIpMap;
    }

    /**
     * Replaces the whole whitelist map, dropping entries loaded from Redis that the new map lacks.
     */
    public static void setSystemWhiteIpMap(Map<String, List<String>> systemWhiteIpMap) {
        ApiGatewayCache.systemWhiteIpMap = systemWhiteIpMap;
    }

    /**
     * Loading waits for ApplicationStartedEvent, after the context and its beans are ready, so
     * Redis and the injected beans can be used here.
     */
    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        this.load();
    }

}
