/*
 * Adds the HSTS value from SecuritySetting as the Strict-Transport-Security response header,
 * keeping any value the response already has. The request and body parameters are not used.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.model.SecuritySetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class HttpSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(HttpSecurityFilter.class);
	public void filter(ServerHttpRequest request, ServerHttpResponse response, String body, SecuritySetting setting) {
		String hsts = setting.getHsts();
		response.getHeaders().addIfAbsent("Strict-Transport-Security", hsts);
	}
}
