/*
 * Reports every TRACE request as an attack, judged only by the HTTP method; all other methods
 * pass. The body and SecuritySetting are ignored.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.model.SecuritySetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class TranceSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(TranceSecurityFilter.class);
	/**
	 * Rejects every TRACE request whatever the setting.
	 */
	public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {
		boolean isAttack = false;
		String method = request.getMethod().name();
		if(HttpMethod.TRACE.name().equals(method)) {
			isAttack = true;
		}
		return isAttack;
	}
}
