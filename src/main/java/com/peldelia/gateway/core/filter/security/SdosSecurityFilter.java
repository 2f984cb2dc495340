/*
 * Counts slow responses per client IP in Redis and blacklists an IP after too many. requestFilter
 * must run before responseFilter for the same request. It writes a per-IP time key that expires
 * after the request time and reports whether the IP is blacklisted. responseFilter treats a
 * vanished time key as a slow response. It then either increments the per-IP counter or, at the
 * limit, writes the blacklist key and throws.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.exception.GatewayErrorCode;
import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.HttpUtils;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SdosSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(SdosSecurityFilter.class);
	/**
	 * When Spring injects these fields, the property defaults replace the initial values.
	 */
	@Value("${sdos.timeout.seconds:10}")
	private Integer DEFAULT_SDOS_TIMEOUT_SECONDS = 10;
	@Value("${sdos.timeout.count:5}")
	private Integer DEFAULT_SDOS_TIMEOUT_COUNT = 5;
	@Value("${sdos.blacklist.reset.time:2}")
	private Integer DEFAULT_SDOS_BLACKLIST_RESET_TIME = 2;// hours
	@Autowired
	private StringRedisTemplate redisTemplate;
	@Autowired
	private RedisKeyGenerator keyGenerator;

	public boolean requestFilter(ServerHttpRequest request, String body, SecuritySetting setting) {
		String sdosTimeKey = keyGenerator.getSdosTimePatten(HttpUtils.getIpAddress(request));
		String sdosBlacklistKey = keyGenerator.getSdosBlacklistPatten(HttpUtils.getIpAddress(request));
		Integer time = setting.getRequestTime();
		if(time == null || time == 0) {
			time = DEFAULT_SDOS_TIMEOUT_SECONDS;
		}
		// Each request from the same IP overwrites this key and restarts its TTL, so overlapping
		// requests share one window.
		redisTemplate.opsForValue().set(sdosTimeKey, String.valueOf(System.currentTimeMillis())
				, time, TimeUnit.SECONDS);
		Boolean hasKey = redisTemplate.hasKey(sdosBlacklistKey);
		return Boolean.TRUE.equals(hasKey);
	}
	
	public void responseFilter(ServerHttpRequest request, SecuritySetting setting) {
		String sdosTimeKey = keyGenerator.getSdosTimePatten(HttpUtils.getIpAddress(request));
		// The key is gone only if its TTL ran out before the response arrived.
		Boolean timeout = Boolean.FALSE.equals(redisTemplate.hasKey(sdosTimeKey));
		if(timeout) {
			String sdosCountKey = keyGenerator.getSdosCountPatten(HttpUtils.getIpAddress(request));
			String sdosBlacklistKey = keyGenerator.getSdosBlacklistPatten(HttpUtils.getIpAddress(request));
			Integer requestCount = setting.getRequestCount();
			if(requestCount == null || requestCount == 0) {
				requestCount = DEFAULT_SDOS_TIMEOUT_COUNT;
			}
			// A missing counter falls back to the code of GatewayStatus.STATUS_CLOSE, which must
			// parse as an integer.
			Integer count = Integer.parseInt(Optional.ofNullable(redisTemplate.opsForValue().get(sdosCountKey)) 
			          .orElse(GatewayStatus.STATUS_CLOSE.getCode()));
			if(count < requestCount) {
				// The bean is fetched from the context so the call goes through the Spring proxy
				// and @Async applies; calling this.setSdosCount directly would run synchronously.
				SdosSecurityFilter bean = ApplicationBeanUtils.getBean(this.getClass());
				bean.setSdosCount(sdosCountKey, count, setting);
			}else {
				setSdosBlacklist(sdosBlacklistKey, count, setting);
			}
			
		}
	}
	
	public void setSdosBlacklist(String key, Integer count, SecuritySetting setting) {
		Integer resetTime = setting.getRequestResetBlacklist();
		if(resetTime == null || resetTime == 0) {
			resetTime = DEFAULT_SDOS_BLACKLIST_RESET_TIME;
		}
		// With a limit of 5, a stored count of 5 writes "6" here for the reset hours (2 by
		// default). It then throws SDOS_ATTACK_ERROR, and later requestFilter calls see the key.
		redisTemplate.opsForValue().set(key, String.valueOf(++count), resetTime, TimeUnit.HOURS);
		throw GatewayErrorCode.SDOS_ATTACK_ERROR.runtimeException();
	}
	
	@Async
	public void setSdosCount(String key, Integer count, SecuritySetting setting) {
		Integer resetTime = setting.getRequestResetBlacklist();
		if(resetTime == null || resetTime == 0) {
			resetTime = DEFAULT_SDOS_BLACKLIST_RESET_TIME;
		}
		redisTemplate.opsForValue().increment(key);
		// The TTL restarts on each increment, so the counter clears only after the reset hours
		// pass with no further slow responses.
		redisTemplate.expire(key, resetTime, TimeUnit.HOURS);
	}

}
