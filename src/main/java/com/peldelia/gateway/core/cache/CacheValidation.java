/*
 * Checks whether a cached entry still matches an MD5 digest supplied by the caller, and reports
 * whether the gateway is paused. validation asks cacheMap for the in-memory map that belongs to
 * the entry's cache type. When there is no such map, it reads the key from Redis instead. It then
 * compares the hex MD5 of the value it found with the digest that came in.
 */
package com.peldelia.gateway.core.cache;

import com.peldelia.gateway.core.filter.PredicateHandlerMapping;
import com.peldelia.gateway.core.model.CaCheVerify;
import com.peldelia.gateway.util.JsonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.DigestUtils;

/**
 * 校验工具类
 *
 */
@Configuration
public class CacheValidation {

    public static final String TO_ROUTE = "].route";

    /**
     * Marker that comes before the route id inside a route cache key; the id runs from the end of
     * this marker to the next TO_ROUTE marker.
     */
    public static final String ROUTE_ID = "].route.id\u005B";

    @Autowired
    private StringRedisTemplate redisTemplate;


    /**
     * @param cacheVerify 缓存接收
     * @return 验证结果是否通过
     */
    public boolean validation(CaCheVerify cacheVerify) {
        // Null for ports, security settings and any unlisted type, which sends the lookup below to
        // Redis.
        Map<String, ?> cacheMap = cacheMap(cacheVerify);
        String key = cacheVerify.getKey();
        String cmd5 = cacheVerify.getMd5();
        String value;
        if (cacheMap != null) {
            if (CaCheVerify.CacheType.CACHE_ROUTE.equals(cacheVerify.getCacheType())) {
                // Route keys carry the route id between the two markers, so the text after
                // ROUTE_ID is cut again at TO_ROUTE to get the key of the route map.
                String afterRouteId = StringUtils.substringAfter(key, ROUTE_ID);
                String routeId = StringUtils.substringBefore(afterRouteId, TO_ROUTE);
                value = JsonUtils.toJson(cacheMap.get(routeId));
            } else {
                value = JsonUtils.toJson(cacheMap.get(key));
            }
        } else {
            value = redisTemplate.opsForValue().get(key);
        }
        if (value != null) {
            // Map values are hashed in their JSON form, so the caller's digest must come from the
            // same serialization. A missing value counts as a failed check. getBytes uses the
            // platform default charset.
            String md5 = DigestUtils.md5DigestAsHex(value.getBytes());
            return cmd5.equals(md5);
        } else {
            return false;
        }
    }

    public Map<String, ? extends Object> cacheMap(CaCheVerify cacheVerify) {
        switch (cacheVerify.getCacheType()) {
            case CACHE_REDIRECT:
                return ApiGatewayCache.getGatewayRedirctMap();
            case CACHE_VALVE_ACL:
                return ApiGatewayCache.getGatewayValveAclMap();
            case CACHE_LOG:
                return ApiGatewayCache.getGatewayLogSettingMap();
            case CACHE_CORS:
                return ApiGatewayCache.getGatewayCorsMap();
            case CACHE_ROUTE:
                return ApiGatewayCache.getRouteMap();
            case CACHE_PORTS:
                break;
            case CACHE_SECURITY_SETTING:
                break;
            default:
                break;
        }
        return null;
    }


    /**
     * False while PredicateHandlerMapping reports a pause, true otherwise.
     */
    public boolean getStatus() {
        boolean pause = PredicateHandlerMapping.getPause();
        if (pause) {
            return false;
        }
        return true;
    }


}
