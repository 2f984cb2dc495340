/*
 * Stores objects of type T in Redis as JSON strings, one string value per key, while each subclass
 * supplies the class used to read values back and the rules for building keys and key patterns.
 * create and update both serialize with JsonUtils and overwrite the key, so they behave the same.
 * get and fuzzyQuery read back through retrieve. The Redis template and key generator arrive
 * through setters and must be set before any other method is called.
 */
package com.peldelia.gateway.core.repository;

import com.peldelia.gateway.common.repository.IGovernDataRepository;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.JsonUtils;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * <pre>
 * This abstract class is used to store govern data into redis.
 * </pre>
 */
public abstract class AbstractRedisGovernDataRepository<T>
		implements IGovernDataRepository<T> {

	/**
	 * Named after the runtime subclass, because getClass() is resolved on the concrete repository.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	protected StringRedisTemplate redisTemplate;
	
	protected RedisKeyGenerator keyGenerator;
	
	public void setRedisTemplate(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
	
	public void setKeyGenerator(RedisKeyGenerator keyGenerator) {
		this.keyGenerator = keyGenerator;
	}

	public void create(T t) {
		String jsonParam = JsonUtils.toJson(t);
		String key = key(t);
		log.info("Creating {} into redis repository, key = {}, value = {}", clazz().getName(), key, jsonParam);
		redisTemplate.opsForValue().set(key, jsonParam);
	}

	public void update(T t) {
		String jsonParam = JsonUtils.toJson(t);
		String key = key(t);
		log.info("Updating {} into redis repository, key = {}, value = {}", clazz().getName(), key, jsonParam);
		redisTemplate.opsForValue().set(key, jsonParam);
	}

	public void delete(String ...params) {
		String pk = key(params);
		log.info("Deleting {} from redis repository, key = {}", clazz().getName(), pk);
		redisTemplate.delete(pk);
	}
	
	public void fuzzyDelete(String ...params) {
		// keyPattern goes to the Redis KEYS command, and each matched key is then deleted with its
		// own call.
		Set<String> keys = redisTemplate.keys(keyPattern(params));
		keys.forEach(key -> redisTemplate.delete(key));
	}

	@Override
	public Set<T> fuzzyQuery(String ...params) {
		Set<String> keys = redisTemplate.keys(keyPattern(params));
		// A null or empty key set both give an empty result.
		if (keys != null && keys.size() > 0) {
			// Each matched key is read and deserialized separately through retrieve.
			return keys.stream().map(key -> retrieve(key)).collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}

	public T get(String ...params) {
		return retrieve(key(params));
	}

	private T retrieve(String key) {
		// A missing key gives a null string, which is returned as null without deserializing.
		String value = redisTemplate.opsForValue().get(key);
		if (value != null) {
			return JsonUtils.toObject(value, clazz());
		}
		return null;
	}
	
	public abstract Class<T> clazz();

	public abstract String key(T t);
	
	/**
	 * Builds the single key that get and delete address, from raw id parameters.
	 */
	public abstract String key(String ...params);
	
	/**
	 * Returns the glob pattern that fuzzyQuery and fuzzyDelete pass to KEYS.
	 */
	public abstract String keyPattern(String ...params);

}
