/*
 * Builds the Redis listener wiring for the gateway. One container subscribes a single
 * MessageListener, wrapped in an adapter, to Redis key-event and key-space notification channels.
 * A separate bean hands the bean factory and connection factory to a
 * RedisConnectionFactoryApplicationListener. The container takes its connection factory from the
 * injected StringRedisTemplate, so both use the same Redis, and its gateway-specific channel
 * pattern is built from the code returned by RedisKeyGenerator.
 */
package com.peldelia.gateway.core.config;

import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.PatternUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;

@Configuration
public class RedisListenerConfiguration {

    private Logger log = LoggerFactory.getLogger(RedisListenerConfiguration.class);

    @Autowired
    private RedisKeyGenerator keyGenerator;
    @Autowired
    @Qualifier("com.peldelia.com.gateway.core.redis.RedisMessageListener")
    private MessageListener messageListener;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Created only when spring.redis.host is set, so with no Redis host configured no
     * subscriptions exist. The adapter argument is the bean produced by listenerAdapter below.
     */
    @Bean
    @ConditionalOnProperty("spring.redis.host")
    RedisMessageListenerContainer container(MessageListenerAdapter listenerAdapter) {

        // Key-space channels carry the key name after the colon, so this pattern limits them to
        // gateway keys built from the gtw prefix and the gateway code. The raw string is logged,
        // while the subscription uses it after PatternUtils.fmt.
        String gtwRedisPattern = "__keyspace@*__:" + "gtw" + "[" + keyGenerator.getGatewayCode() + "]*";
        log.info("Add gateway redis message listener, patternTopic is {}", gtwRedisPattern);

        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisTemplate.getConnectionFactory());

        // 监听网关已存在的key HSET、HDEL操作
        container.addMessageListener(listenerAdapter,
                Arrays.asList(new PatternTopic("__keyevent@*__:hset"), new PatternTopic("__keyevent@*__:hdel")));

        // 监听网关已注册服务key增加、删除操作
        container.addMessageListener(listenerAdapter, Arrays.asList(new PatternTopic(PatternUtils.fmt(gtwRedisPattern))));
        // 监听key的增加、删除
        container.addMessageListener(listenerAdapter,
                Arrays.asList(new PatternTopic("__keyevent@*__:set"), new PatternTopic("__keyevent@*__:del")));
        // All three registrations deliver to the same adapter, so the listener sees hset, hdel,
        // set and del events from every database together with the gateway key-space events, told
        // apart only by channel.
        return container;
    }

    @Bean
    MessageListenerAdapter listenerAdapter() {
        return new MessageListenerAdapter(messageListener);
    }

    /**
     * Unlike the container, matchIfMissing makes this bean exist when spring.redis.host is absent
     * as well as when it is set.
     */
    @Bean
    @ConditionalOnProperty(value = "spring.redis.host", matchIfMissing = true)

    RedisConnectionFactoryApplicationListener redisApplicationListenerFactory(BeanFactory beanFactory,
            RedisConnectionFactory redisConnectionFactory) {
        RedisConnectionFactoryApplicationListener listener = new RedisConnectionFactoryApplicationListener();
        listener.setBeanFactory(beanFactory);
        listener.setRedisConnectionFactory(redisConnectionFactory);
        return listener;
    }

}
