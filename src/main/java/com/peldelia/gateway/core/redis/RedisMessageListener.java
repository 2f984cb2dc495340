package com.peldelia.gateway.core.redis;

import com.peldelia.gateway.GatewayConstants;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.util.JsonUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Hands each Redis key change to the actions of ApiGatewayCache whose predicate matches the key:
 * set and hset with the key's current value and true, del and hdel with false.
 */
@Component("com.peldelia.com.gateway.core.redis.RedisMessageListener")
public class RedisMessageListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(RedisMessageListener.class);

    /**
     * Keyspace channels carry the key in the channel name and the event in the body; keyevent
     * channels are the reverse.
     */
    private static final String KEYSPACE = "__keyspace@";

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String channel = new String(message.getChannel(), StandardCharsets.UTF_8);
        String body = new String(message.getBody(), StandardCharsets.UTF_8);
        // The text after "__:" is the key on a keyspace channel or the event on a keyevent
        // channel, e.g. "__keyevent@0__:set" gives "set".
        String name = channel.substring(channel.indexOf("__:") + 3);
        boolean keyspace = channel.startsWith(KEYSPACE);
        String key = keyspace ? name : body;
        String event = keyspace ? body : name;
        // The gateway's own keys also arrive on their keyspace channel, which handles them.
        if (!keyspace && key.startsWith(GatewayConstants.GTW + keyGenerator.getGatewayCode() + "]")) {
            return;
        }
        boolean flag;
        if ("set".equals(event) || "hset".equals(event)) {
            flag = true;
        } else if ("del".equals(event) || "hdel".equals(event)) {
            flag = false;
        } else {
            // Other events, such as expire or rename, reach no action.
            return;
        }
        // Read once and shared by all matching actions; null on deletions.
        String value = flag ? currentValue(key, event) : null;
        // Every matching action runs; one that fails is logged and does not stop the rest.
        ApiGatewayCache.getActionMap().forEach((predicate, action) -> {
            if (predicate.test(key)) {
                try {
                    action.action(key, value, flag);
                } catch (Exception e) {
                    log.error("Redis key {} {} failed", key, event, e);
                }
            }
        });
    }

    /** An hset event names a hash, a set event a string. */
    private String currentValue(String key, String event) {
        if ("hset".equals(event)) {
            // The whole hash becomes one JSON object, so actions get all fields, not just the
            // changed one.
            return JsonUtils.toJson(redisTemplate.opsForHash().entries(key));
        }
        return redisTemplate.opsForValue().get(key);
    }
}
