/*
 * Keeps a table of policy relations that tie a policy to one scope: a client and operation, an
 * operation, a route or a system. It also turns cached policy configs into Sentinel degrade and
 * flow rules. Request-time lookups read the OperationCode and ClientId headers and the matched
 * route, pick the most specific stored relation, and fetch its config from the PolicyConfigCache
 * bean for the policy type. Adding a config rebuilds the rules for every stored relation that
 * points at that policy. Adding or deleting a relation adds or drops the single rule it implies.
 */
package com.peldelia.gateway.core.cache;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.model.policy.ApiPolicy;
import com.peldelia.gateway.core.model.policy.ApiPolicyRelation;
import com.peldelia.gateway.core.model.policy.DegradeConfig;
import com.peldelia.gateway.core.model.policy.FlowRuleConfig;
import com.peldelia.gateway.core.policy.PolicyConfigCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.web.server.ServerWebExchange;

/**
 * @ClassName: PolicyConfigCacheUtil @Description: 会根据不同策略类型处理缓存
 */
public class PolicyConfigCacheUtil {


  /**
   * 策略配置缓存key值前缀esb-policy-config
   */
  public static final String POLICY_CACHE_KEY = "esb-policy-config-";

  /**
   * Prefix of relation keys. Lookups expect keys shaped "<prefix><scope>-<policyType>", where
   * scope is clientId-operationCode, operationCode, routeId or systemCode. addPolicyRelation
   * stores under whatever key it is given, so callers must use this shape.
   */
  public static final String POLICY_RELATION_CACHE_KEY = "esb-policy-relation-";

  public static final String SENTINEL_DEGRADE = "Degrade";

  public static final String SENTINEL_FLOW_RULE = "FlowRule";

  /**
   * Shared static table of relations. addPolicyRelation and deletePolicyRelation write it, and
   * every lookup and addPolicyConfig read it; it is a concurrent map, so these calls may run on
   * different threads without extra locking.
   */
  private static final Map<String, ApiPolicyRelation> POLICY_RELATION_MAP =
      new ConcurrentHashMap<String, ApiPolicyRelation>();


  /**
   * @param apiPolicy 入参
   * @Title: addPolicyConfig @Description: 不同策略类型处理配置数据到缓存
   */
  public static void addPolicyConfig(ApiPolicy apiPolicy) {

    String policyType = apiPolicy.getPolicyType();
    // Beans come keyed by bean name. Every cache whose getPolicyType equals this policy's type
    // stores the config, and only the Degrade and FlowRule types go on to touch Sentinel.
    Map<String, PolicyConfigCache> beanMaps = ApplicationBeanUtils.getApplicationContext()
        .getBeansOfType(PolicyConfigCache.class);
    beanMaps.forEach((name, factory) -> {
      /**
       * 判断如果是熔断降级or流控限流type类型
       * 则重置过滤对应策略地址
       */
      if (factory.getPolicyType().equals(policyType)) {
        factory.addPolicyConfig(apiPolicy);
        // Rebuilds the rules only for relations whose policy id equals this policy's id. Rules
        // tied to other policies are carried over unchanged.
        if (SENTINEL_DEGRADE.equals(policyType)) {
          Collection<ApiPolicyRelation> policyRelations = POLICY_RELATION_MAP.values();
          List<ApiPolicyRelation> degradeRelations = policyRelations
              .stream()
              .filter(relation -> {
                return Objects.equals(relation.getPolicyId(), apiPolicy.getId());
              })
              .collect(Collectors.toList());
          List<DegradeRule> degradeRules = DegradeRuleManager.getRules();
          List<DegradeRule> newDegradeRules = new ArrayList<DegradeRule>();
          for (ApiPolicyRelation relation : degradeRelations) {
            // 获取策略配置数据
            DegradeConfig config = factory
                .getPolicyConfig(POLICY_CACHE_KEY + relation.getPolicyId());
            // The effect level picks the rule resource: "1" uses the route id, "2" the operation
            // code, and "3" clientId-operationCode. For example, client c1 with operation op gives
            // "c1-op". Any other level, or no cached config for the policy, adds no rule.
            String effectLevel = relation.getEffectLevel();
            if (Objects.nonNull(config) && ("1".equals(effectLevel) || "2".equals(effectLevel)
                || "3".equals(effectLevel))) {
              DegradeRule degradeRule = new DegradeRule();
              // Only properties whose names and types match between the config and DegradeRule are
              // copied. The resource is set right after, so it does not come from the config.
              BeanUtils.copyProperties(config, degradeRule);
              if ("1".equals(effectLevel)) {
                degradeRule.setResource(relation.getRouteId());
              } else if ("2".equals(effectLevel)) {
                degradeRule.setResource(relation.getOperationCode());
              } else {
                degradeRule.setResource(relation.getClientId() + "-" + relation.getOperationCode());
              }
              // 删除要整合的DegradeRules
              degradeRules = degradeRules.stream()
                  .filter(degrade -> !degrade.getResource().equals(degradeRule.getResource()))
                  .collect(Collectors.toList());
              // 整合要更新的DegradeRules
              newDegradeRules.add(degradeRule);
            }
          }
          // 加载熔断降级规则
          degradeRules.addAll(newDegradeRules);
          // The list holds the current rules minus those replaced by resource, then the new ones.
          // of drops equal duplicates, such as identical rules from two relations with the same
          // resource, before Sentinel replaces its whole degrade rule set with this list.
          DegradeRuleManager.loadRules(of(degradeRules));
        } else if (SENTINEL_FLOW_RULE.equals(policyType)) {
          Collection<ApiPolicyRelation> policyRelations = POLICY_RELATION_MAP.values();
          List<ApiPolicyRelation> flowRuleRelations = policyRelations
              .stream()
              .filter(relation -> {
                String policyId = relation.getPolicyId();
                // A relation stored without a policy id matches no policy.
                return Objects.equals(policyId, apiPolicy.getId());
              })
              .collect(Collectors.toList());
          // Same rebuild as the degrade branch, applied to Sentinel flow rules: matching
          // relations, the same effect-level mapping, and replacement by resource name.
          List<FlowRule> flowRules = FlowRuleManager.getRules();
          List<FlowRule> newFlowRules = new ArrayList<FlowRule>();
          for (ApiPolicyRelation relation : flowRuleRelations) {
            // 获取策略配置数据
            FlowRuleConfig config = factory
                .getPolicyConfig(POLICY_CACHE_KEY + relation.getPolicyId());
            String effectLevel = relation.getEffectLevel();
            if (Objects.nonNull(config) && ("1".equals(effectLevel) || "2".equals(effectLevel)
                || "3".equals(effectLevel))) {
              FlowRule flowRule = new FlowRule();
              BeanUtils.copyProperties(config, flowRule);
              if ("1".equals(effectLevel)) {
                flowRule.setResource(relation.getRouteId());
              } else if ("2".equals(effectLevel)) {
                flowRule.setResource(relation.getOperationCode());
              } else {
                flowRule.setResource(relation.getClientId() + "-" + relation.getOperationCode());
              }
              // 删除要整合的FlowRules
              flowRules = flowRules.stream()
                  .filter(flow -> !flow.getResource().equals(flowRule.getResource()))
                  .collect(Collectors.toList());
              // 整合要更新的新FlowRules
              newFlowRules.add(flowRule);
            }
          }
          // 加载流控限流规则
          flowRules.addAll(newFlowRules);
          // loadRules replaces the entire flow rule set, which is why the rules kept for other
          // resources are carried in this list.
          FlowRuleManager.loadRules(of(flowRules));
        }
      }
    });
  }

  /**
   * @param key 入参
   * @Title: deletePolicyConfig @Description: 缓存处理
   */
  public static void deletePolicyConfig(String key) {

    Map<String, PolicyConfigCache> beanMaps = ApplicationBeanUtils.getApplicationContext()
            .getBeansOfType(PolicyConfigCache.class);
    // 遍历所有工厂类,调用删除方法
    beanMaps.forEach((name, factory) -> {
      // Each cache bean receives the key, whatever its policy type.
      factory.deletePolicyConfig(key);
    });
  }


  /**
   * @param exchange         入参
   * @param policyType       入参
   * @param policyConfigCache 入参
   * @param configType       入参
   * @return T @Title: getPolicyConfig @Description: 获取对应策略对应机构的配置
   */
  public static <T> T getPolicyConfig(ServerWebExchange exchange, String policyType,
      final PolicyConfigCache policyConfigCache, Class<T> configType) {
    // 获取路由数据
    Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
    // 获取operationCode和clientId
    String operationCode = exchange.getRequest().getHeaders().getFirst("OperationCode");
    // A missing header gives null, which then appears as the text "null" inside the relation keys
    // built from it.
    String clientId = exchange.getRequest().getHeaders().getFirst("ClientId");

    // Throws if the route id is not in the route cache, since the lookup result is
    // dereferenced directly.
    String systemCode = ApiGatewayCache.getRouteMap().get(route.getId())
        .getSystemCode();

    // Resolves the relation for this request, then reads the config stored under POLICY_CACHE_KEY
    // plus that relation's policy id from the cache passed in.
    return getPolicyConfig(clientId, operationCode, route.getId(), systemCode, policyType,
        policyConfigCache, configType);
  }

  /**
   * Same lookup as the overload above, except that the cache bean is found by policy type instead
   * of being passed in.
   */
  public static <T> T getPolicyConfig(ServerWebExchange exchange, String policyType, Class<T> configType) {
    // 获取路由数据
    Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
    // 获取operationCode和clientId
    String operationCode = exchange.getRequest().getHeaders().getFirst("OperationCode");
    String clientId = exchange.getRequest().getHeaders().getFirst("ClientId");

    String systemCode = ApiGatewayCache.getRouteMap().get(route.getId())
        .getSystemCode();

    return getPolicyConfig(clientId, operationCode, route.getId(), systemCode, policyType, configType);
  }

  /**
   * @param clientCode       入参
   * @param operationCode    入参
   * @param routeId          入参
   * @param policyType       入参
   * @param policyConfigFactory 入参
   * @param configType       入参
   * @return T @Title: getPolicyConfig
   */
  public static <T> T getPolicyConfig(String clientCode, String operationCode, String routeId, String systemCode,
      String policyType, PolicyConfigCache policyConfigFactory, Class<T> configType) {

    // Empty when no relation matches, which leaves the bare POLICY_CACHE_KEY prefix as the lookup
    // key.
    String policyConfigKey = getPolicyConfigKey(clientCode, operationCode, routeId, systemCode, policyType);

    return policyConfigFactory.getPolicyConfig(POLICY_CACHE_KEY + policyConfigKey);
  }

  public static <T> T getPolicyConfig(String clientCode, String operationCode, String routeId, String systemCode,
                                      String policyType, Class<T> configType) {

    String policyConfigKey = getPolicyConfigKey(clientCode, operationCode, routeId, systemCode, policyType);

    Map<String, PolicyConfigCache> beanMaps = ApplicationBeanUtils.getApplicationContext()
            .getBeansOfType(PolicyConfigCache.class);

    // getBeansOfType keys its map by bean name, so a cache is found only when its bean is named
    // exactly as the policy type, for example "FlowRule". With no such bean the method returns
    // null.
    PolicyConfigCache policyConfigFactory = beanMaps.get(policyType);
    if (Objects.nonNull(policyConfigFactory)) {
      return policyConfigFactory.getPolicyConfig(POLICY_CACHE_KEY + policyConfigKey);
    }
    return null;
  }


  private static String getPolicyConfigKey(String clientCode, String operationCode, String routeId, String systemCode,
      String policyType) {
    ApiPolicyRelation relation = getPolicyRelation(clientCode, operationCode, routeId, systemCode, policyType);
    return Objects.nonNull(relation) ? relation.getPolicyId() : "";
  }

  /**
   * @Title: getPolicyRelation @param ex 入参 @param
   * policyType 入参 @return ApiPolicyRelation
   */
  public static ApiPolicyRelation getPolicyRelation(ServerWebExchange ex, String policyType) {
    // 获取路由数据
    Route route = ex.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);

    // 获取operationCode和clientId
    String operationCode = ex.getRequest().getHeaders().getFirst("OperationCode");

    String clientId = ex.getRequest().getHeaders().getFirst("ClientId");

    String systemCode = ApiGatewayCache.getRouteMap().get(route.getId())
        .getSystemCode();

    // Route and headers supply every scope value, so the precedence rules of the overload below
    // apply to the live request.
    return getPolicyRelation(clientId, operationCode, route.getId(), systemCode, policyType);
  }


  /**
   * @Title: getPolicyRelation @param clientCode 入参 @param
   * operationCode 入参 @param routeId 入参 @param policyType 入参 @return ApiPolicyRelation
   */
  public static ApiPolicyRelation getPolicyRelation(String clientCode, String operationCode, String routeId, String systemCode,
      String policyType) {

    // Builds four candidate keys, most specific first. With ClientId c1, OperationCode op, route
    // r1, system s1 and type FlowRule they are "esb-policy-relation-c1-op-FlowRule",
    // "esb-policy-relation-op-FlowRule", "esb-policy-relation-r1-FlowRule" and
    // "esb-policy-relation-s1-FlowRule".
    String clientIdOperationCodeKey = POLICY_RELATION_CACHE_KEY + clientCode + "-" + operationCode + "-" + policyType;
    String apiKey = POLICY_RELATION_CACHE_KEY + operationCode + "-" + policyType;
    String routeKey = POLICY_RELATION_CACHE_KEY + routeId + "-" + policyType;
    String systemKey = POLICY_RELATION_CACHE_KEY + systemCode + "-" + policyType;

    ApiPolicyRelation relation = null;

    if (POLICY_RELATION_MAP.containsKey(clientIdOperationCodeKey)) {

      relation = POLICY_RELATION_MAP.get(clientIdOperationCodeKey);
    } else if (POLICY_RELATION_MAP.containsKey(apiKey)) {
      relation = POLICY_RELATION_MAP.get(apiKey);
    } else if (POLICY_RELATION_MAP.containsKey(routeKey)) {
      relation = POLICY_RELATION_MAP.get(routeKey);
    } else {
      // Last fallback; the result is null when no relation exists at any of the four levels.
      relation = POLICY_RELATION_MAP.get(systemKey);
    }

    return relation;
  }

  public static String getResourceName(ServerWebExchange exchange, String policyType) {
    Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
    // 获取operationCode和clientId
    String operationCode = exchange.getRequest().getHeaders().getFirst("OperationCode");
    String clientId = exchange.getRequest().getHeaders().getFirst("ClientId");

    String systemCode = ApiGatewayCache.getRouteMap().get(route.getId())
        .getSystemCode();

    return getResourceName(clientId, operationCode, route.getId(), systemCode, policyType);
  }

  /**
   * Uses the same precedence as getPolicyRelation but returns the bare scope text. For effect
   * levels 3, 2 and 1 this text matches the resource names given to the Sentinel rules, e.g.
   * "c1-op" for a client-and-operation relation.
   */
  public static String getResourceName(String clientCode, String operationCode, String routeId, String systemCode,
                                       String policyType) {

    String clientIdOperationCodeKey = clientCode + "-" + operationCode;
    String apiKey = operationCode;
    String routeKey = routeId;
    String systemKey = systemCode;

    String resourceName = null;

    if (POLICY_RELATION_MAP.containsKey(POLICY_RELATION_CACHE_KEY + clientIdOperationCodeKey + "-" + policyType)) {

      resourceName = clientIdOperationCodeKey;
    } else if (POLICY_RELATION_MAP.containsKey(POLICY_RELATION_CACHE_KEY + apiKey + "-" + policyType)) {
      resourceName = apiKey;
    } else if (POLICY_RELATION_MAP.containsKey(POLICY_RELATION_CACHE_KEY + routeKey + "-" + policyType)) {
      resourceName = routeKey;
    } else {
      // Falls back to the system code without checking that a system-level relation exists.
      resourceName = systemKey;
    }

    return resourceName;
  }

  /**
   * For degrade and flow relations, builds the single rule the relation implies and adds it to
   * Sentinel's current rules. The relation is then stored under the given key in every case,
   * including other policy types.
   */
  public static void addPolicyRelation(String key, ApiPolicyRelation relation) {
    // 添加对应的流控及熔断降级规则
    if (SENTINEL_DEGRADE.equals(relation.getPolicyType())) {
      Map<String, PolicyConfigCache> beanMaps = ApplicationBeanUtils.getApplicationContext()
              .getBeansOfType(PolicyConfigCache.class);
      // 获取对应策略类型的工厂类
      PolicyConfigCache policyConfigFactory = beanMaps.get(relation.getPolicyType());
      // A rule is built only when a cache bean is named after the policy type, the relation has a
      // non-empty policy id, that policy's config is cached and the effect level is 1 to 3. If the
      // config is not cached yet, no rule is made here; a later addPolicyConfig for that policy
      // builds it from the stored relation.
      if (Objects.nonNull(policyConfigFactory) && StringUtils.isNotEmpty(relation.getPolicyId())) {
        // 获取策略配置数据
        DegradeConfig config = policyConfigFactory
            .getPolicyConfig(POLICY_CACHE_KEY + relation.getPolicyId());
        String effectLevel = relation.getEffectLevel();
        if (Objects.nonNull(config) && ("1".equals(effectLevel) || "2".equals(effectLevel)
            || "3".equals(effectLevel))) {
          DegradeRule degradeRule = new DegradeRule();
          BeanUtils.copyProperties(config, degradeRule);
          if ("1".equals(effectLevel)) {
            degradeRule.setResource(relation.getRouteId());
          } else if ("2".equals(effectLevel)) {
            degradeRule.setResource(relation.getOperationCode());
          } else {
            degradeRule.setResource(relation.getClientId() + "-" + relation.getOperationCode());
          }
          // 原有加载熔断降级规则+当前要添加的熔断降级规则,加载熔断降级规则
          List<DegradeRule> degradeRules = DegradeRuleManager.getRules();
          // Appended without first removing an older rule for the same resource. of removes the
          // older rule only when the two rules are equal.
          degradeRules.add(degradeRule);
          DegradeRuleManager.loadRules(of(degradeRules));
        }
      }
    } else if (SENTINEL_FLOW_RULE.equals(relation.getPolicyType())) {
      Map<String, PolicyConfigCache> beanMaps = ApplicationBeanUtils.getApplicationContext()
              .getBeansOfType(PolicyConfigCache.class);
      // 获取对应策略类型的工厂类
      PolicyConfigCache policyConfigFactory = beanMaps.get(relation.getPolicyType());
      if (Objects.nonNull(policyConfigFactory) && StringUtils.isNotEmpty(relation.getPolicyId())) {
        // 获取策略配置数据
        FlowRuleConfig config = policyConfigFactory
            .getPolicyConfig(POLICY_CACHE_KEY + relation.getPolicyId());
        String effectLevel = relation.getEffectLevel();
        if (Objects.nonNull(config) && ("1".equals(effectLevel) || "2".equals(effectLevel)
            || "3".equals(effectLevel))) {
          FlowRule flowRule = new FlowRule();
          BeanUtils.copyProperties(config, flowRule);
          if ("1".equals(effectLevel)) {
            flowRule.setResource(relation.getRouteId());
          } else if ("2".equals(effectLevel)) {
            flowRule.setResource(relation.getOperationCode());
          } else {
            flowRule.setResource(relation.getClientId() + "-" + relation.getOperationCode());
          }

          // 原有加载流控限流规则+当前要添加的流控限流规则,加载流控限流规则
          List<FlowRule> flowRules = FlowRuleManager.getRules();
          // Same appending as the degrade branch: an earlier flow rule for this resource stays
          // unless it is equal to the new one.
          flowRules.add(flowRule);
          FlowRuleManager.loadRules(of(flowRules));
        }
      }
    }
    // Stored even when no rule was built, so addPolicyConfig can find the relation later.
    POLICY_RELATION_MAP.put(key, relation);

  }

  /**
   * Removes the rule implied by the stored relation, then the relation itself. An unknown key
   * changes nothing.
   */
  public static void deletePolicyRelation(String key) {
    ApiPolicyRelation relation = POLICY_RELATION_MAP.get(key);
    if (relation == null) {
      return;
    }
    // 移除对应的流控及熔断降级规则
    if (SENTINEL_DEGRADE.equals(relation.getPolicyType())) {
      String effectLevel = relation.getEffectLevel();
      if ("1".equals(effectLevel)) {
        // Drops every degrade rule whose resource equals the route id. This includes a rule with
        // the same resource that another relation produced.
        List<DegradeRule> ruleList = DegradeRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource().equals(relation.getRouteId()))
            .collect(Collectors.toList());
        // The filtered list is loaded as it is, without the of step.
        DegradeRuleManager.loadRules(ruleList);
      } else if ("2".equals(effectLevel)) {
        List<DegradeRule> ruleList = DegradeRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource().equals(relation.getOperationCode()))
            .collect(Collectors.toList());
        DegradeRuleManager.loadRules(ruleList);
      } else if ("3".equals(effectLevel)) {
        List<DegradeRule> ruleList = DegradeRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource()
                .equals(relation.getClientId() + "-" + relation.getOperationCode()))
            .collect(Collectors.toList());
        DegradeRuleManager.loadRules(ruleList);
      }

    } else if (SENTINEL_FLOW_RULE.equals(relation.getPolicyType())) {
      String effectLevel = relation.getEffectLevel();
      if ("1".equals(effectLevel)) {
        // Flow rules are filtered the same way: by the route id, the operation code, or
        // clientId-operationCode.
        List<FlowRule> ruleList = FlowRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource().equals(relation.getRouteId()))
            .collect(Collectors.toList());
        FlowRuleManager.loadRules(ruleList);
      } else if ("2".equals(effectLevel)) {
        List<FlowRule> ruleList = FlowRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource().equals(relation.getOperationCode()))
            .collect(Collectors.toList());
        FlowRuleManager.loadRules(ruleList);
      } else if ("3".equals(effectLevel)) {
        List<FlowRule> ruleList = FlowRuleManager.getRules().stream()
            .filter(rule -> !rule.getResource()
                .equals(relation.getClientId() + "-" + relation.getOperationCode()))
            .collect(Collectors.toList());
        FlowRuleManager.loadRules(ruleList);
      }
    }
    // Removed whatever branch ran above, including the case where no rule was removed.
    POLICY_RELATION_MAP.remove(key);
  }


  /**
   * List去重
   */
  private static <T> List<T> of(List<T> rules) {
    // distinct keeps the first of each group of equal elements and preserves list order, so the
    // relative order of the rules is unchanged.
    return rules.stream().distinct().collect(Collectors.toList());
  }


}
