/*
 * Binds the Redis repository to Route: each route lives under a key built by the key generator
 * from its id, and fuzzy lookups use one route-wide pattern.
 */
package com.peldelia.gateway.core.repository;

import com.peldelia.gateway.core.model.Route;

/**
 * <pre>
 * Redis Route Repository.
 * </pre>
 */
public class RedisRouteRepository extends AbstractRedisGovernDataRepository<Route> {

    @Override
    public Class<Route> clazz() {
        return Route.class;
    }

    @Override
    public String key(Route t) {
        return keyGenerator.id2Route(t.getId());
    }

    @Override
    public String key(String ...params) {
        // Only the first parameter is used, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return keyGenerator.id2Route(params[0]);
    }

	@Override
	public String keyPattern(String... params) {
		// The parameters are ignored, so fuzzy queries and deletes always cover every route key.
		return keyGenerator.routeKeyPattern();
	}

}
