/*
 * Builds two reactive Redis templates with plain string keys. One passes values through as raw
 * byte arrays and the other stores every value and hash entry as a string. Both templates get
 * their serialization context from the static factory methods of the nested class, not from a bean
 * instance. Instances of the nested class are themselves a serialization context, with string keys
 * and Jackson JSON values, so they encode values differently from either template.
 */
package com.peldelia.gateway.config;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

// CacheConfig 配置类，用于管理缓存和Redis相关的配置
@Configuration  // 标识这是一个配置类
public class CacheConfig {

    // 定义 byteReactiveRedisTemplate 的 Bean，用于通过 Redis 存储字节数组数据
    @Bean(name = "byteReactiveRedisTemplate")
    public ReactiveRedisTemplate<String, byte[]> byteReactiveRedisTemplate(ReactiveRedisConnectionFactory factory) {
        // Keys are written as UTF-8 strings, and values are stored and read back as the exact
        // bytes given, so callers handle their own value encoding.
        return new ReactiveRedisTemplate<String, byte[]>(factory, CacheRedisSerializationContext.bytesSerializationContext());
        // 使用 Redis 连接工厂和字节数组序列化上下文创建 ReactiveRedisTemplate
    }

    // 定义 stringReactiveRedisTemplate 的 Bean，用于通过 Redis 存储字符串数据
    @Bean(name = "stringReactiveRedisTemplate")
    public ReactiveRedisTemplate<String, String> stringReactiveRedisTemplate(ReactiveRedisConnectionFactory factory) {
        // Keys, values, hash keys and hash values are all UTF-8 strings, so nothing stored through
        // this template is wrapped as JSON.
        return new ReactiveRedisTemplate<String, String>(factory, CacheRedisSerializationContext.stringSerializationContext());
        // 使用 Redis 连接工厂和字符串序列化上下文创建 ReactiveRedisTemplate
    }

    // CacheRedisSerializationContext 类
    @Component
    public static class CacheRedisSerializationContext implements RedisSerializationContext {

        // 定义 stringRedisSerializer，用于序列化字符串类型的数据
        private final StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();

        // 定义 genericJackson2JsonRedisSerializer，用于序列化和反序列化 JSON 数据
        private final GenericJackson2JsonRedisSerializer genericJackson2JsonRedisSerializer =
                new GenericJackson2JsonRedisSerializer();

        /**
         * The static factory methods need no instance, so the templates above never construct this
         * class.
         */
        private CacheRedisSerializationContext() {
        }

        // 静态方法：返回一个字符串序列化上下文
        public static RedisSerializationContext<String, String> stringSerializationContext() {
            // One serializer instance fills all four slots of the context.
            RedisSerializer<String> serializer = new StringRedisSerializer();
            return RedisSerializationContext.<String, String>newSerializationContext()
                    .key(serializer)
                    .value(serializer)
                    .hashKey(serializer)
                    .hashValue(serializer)
                    .build();
        }

        // 静态方法：返回一个字节数组序列化上下文
        public static RedisSerializationContext<String, byte[]> bytesSerializationContext() {
            RedisSerializer<String> serializer = new StringRedisSerializer();
            // An identity serializer returns the same array reference it receives, without
            // copying, in both directions.
            RedisSerializer<byte[]> bytesRedisSerializer = new RedisSerializer<byte[]>() {
                @Override
                public byte[] serialize(byte[] bytes) throws SerializationException {
                    return bytes;  // 直接返回字节数组
                }
                @Override
                public byte[] deserialize(byte[] bytes) throws SerializationException {
                    return bytes;  // 直接返回字节数组
                }
            };
            // Hash values use the same pass-through serializer as plain values, so hash operations
            // on this template also exchange raw bytes.
            return RedisSerializationContext.<String, byte[]>newSerializationContext()
                    .key(serializer)
                    .value(bytesRedisSerializer)
                    .hashKey(serializer)
                    .hashValue(bytesRedisSerializer)
                    .build();
        }

        // 重写方法：获取键的序列化对
        @NotNull
        @Override
        public SerializationPair<String> getKeySerializationPair() {
            return SerializationPair.fromSerializer(stringRedisSerializer);
            // 返回 stringRedisSerializer 作为键的序列化方式
        }

        // 重写方法：获取值的序列化对
        @NotNull
        @Override
        public SerializationPair getValueSerializationPair() {
            // Values of an instance go through Jackson as JSON, unlike the two static contexts,
            // which keep raw bytes or strings.
            return SerializationPair.fromSerializer(genericJackson2JsonRedisSerializer);
            // 返回 genericJackson2JsonRedisSerializer 作为值的序列化方式
        }

        // 重写方法：获取哈希键的序列化对
        @NotNull
        @Override
        public SerializationPair getHashKeySerializationPair() {
            return SerializationPair.fromSerializer(stringRedisSerializer);
            // 返回 stringRedisSerializer 作为哈希键的序列化方式
        }

        // 重写方法：获取哈希值的序列化对
        @NotNull
        @Override
        public SerializationPair getHashValueSerializationPair() {
            // Hash values are JSON here too, while hash keys stay plain strings.
            return SerializationPair.fromSerializer(genericJackson2JsonRedisSerializer);
            // 返回 genericJackson2JsonRedisSerializer 作为哈希值的序列化方式
        }

        // 重写方法：获取字符串值的序列化对
        @NotNull
        @Override
        public SerializationPair<String> getStringSerializationPair() {
            return SerializationPair.fromSerializer(stringRedisSerializer);
            // 返回 stringRedisSerializer 作为字符串值的序列化方式
        }
    }
}
