/*
 * Registers the Redis-backed route repository under the bean name routeRepository, typed as an
 * IGovernDataRepository of Route. It is the default: the bean is created when
 * com.peldelia.gateway.repository.type is redis or unset, and any other value leaves it out.
 */
package com.peldelia.gateway.core.config;

import com.peldelia.gateway.common.repository.IGovernDataRepository;
import com.peldelia.gateway.core.model.Route;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.core.repository.RedisRouteRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 *
 * <pre>
 * 描述：redis存储服务注册及服务路由定义
 * </pre>
 *
 */
@Configuration
public class RedisRepositoryConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RedisRepositoryConfiguration.class);

    @Bean(name = "routeRepository")
    @ConditionalOnProperty(name = "com.peldelia.gateway.repository.type", havingValue = "redis", matchIfMissing = true)
    public IGovernDataRepository<Route> redisRouteRepository(RedisKeyGenerator keyGenerator,
            StringRedisTemplate  redisTemplate) {
        log.info("Regist redis routeRepository");
        // The repository is built with its no-argument constructor, so its key generator and
        // template come only from the two setters that follow.
        RedisRouteRepository repository = new RedisRouteRepository();
        repository.setKeyGenerator(keyGenerator);
        repository.setRedisTemplate(redisTemplate);
        return repository;
    }
}
