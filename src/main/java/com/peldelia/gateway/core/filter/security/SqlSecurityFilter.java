/*
 * Flags a request as SQL injection when its query string, or its body, contains the name of any
 * SqlKeyword constant. The body is skipped when the request is marked multipart. The marker is
 * read as a string under MULTIPART_REQUEST from the request's trace map in ApiGatewayCache, so it
 * must be stored there earlier.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.common.SqlKeyword;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.SecuritySetting;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * SecurityFilter
 */
@Component
public class SqlSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(SqlSecurityFilter.class);
		
	public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {
		String flag = (String) ApiGatewayCache.getTraceMap(request.getId()).get("MULTIPART_REQUEST");
		URI requestUrl = request.getURI();
		boolean isAttack = false;
		if (sqlValidate(requestUrl.getQuery())) {
			isAttack = true;
		} else if (!Boolean.parseBoolean(flag) && sqlValidate(body)) {
			isAttack = true;
		}
		return isAttack;
	}
	
	public static boolean sqlValidate(String value) {
		if(value == null || "".equals(value)) {
			return false;
		}
		String lowerCase = value.toLowerCase();
		// Input is lowercased, then tested by substring search against each keyword.name().
		for(SqlKeyword keyword : SqlKeyword.values()) {
			if (lowerCase.contains(keyword.name())) {
				return true;
			}
		}
		return false;
	}
}
