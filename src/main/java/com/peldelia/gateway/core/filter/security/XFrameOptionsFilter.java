/*
 * Sets the X-Frame-Options response header from SecuritySetting.getXfreamOptions. It does this
 * only when the request carries no such header or an empty one. addIfAbsent also keeps any value
 * the response already has.
 */
package com.peldelia.gateway.core.filter.security;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.peldelia.gateway.core.model.SecuritySetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;

/**
 * X-Frame-Options Filter
 *
 */
@Component
public class XFrameOptionsFilter {
	private static final Logger log = LoggerFactory.getLogger(XFrameOptionsFilter.class);
	
	public void filter(ServerHttpRequest request,ServerHttpResponse response, String body, SecuritySetting setting) {
		String xFreamOptions = setting.getXfreamOptions();
		if(StringUtils.isEmpty(request.getHeaders().getFirst("X-Frame-Options"))) {
			response.getHeaders().addIfAbsent("X-Frame-Options", xFreamOptions);
		}
	}
}
