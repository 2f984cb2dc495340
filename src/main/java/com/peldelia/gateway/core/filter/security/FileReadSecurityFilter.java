/*
 * Flags a request as a path-traversal attempt when its query string, or else a non-multipart body,
 * contains ".." or "//". The static fileValidate checks both, and filter returns true so the
 * caller can reject the request.
 */
package com.peldelia.gateway.core.filter.security;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * FileReadSecurityFilter
 *
 */
@Component
public class FileReadSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(FileReadSecurityFilter.class);
	
	public boolean filter(ServerHttpRequest request, String body) {
		boolean isAttack = false;
		MediaType requestContentType = request.getHeaders().getContentType();
		URI requestUrl = request.getURI();
		if (fileValidate(requestUrl.getQuery())) {
			isAttack = true;
		} else if (requestContentType != null && !requestContentType.getType().toLowerCase().startsWith("multipart") && fileValidate(body)) {
			isAttack = true;
		}
		return isAttack;
	}
	
	public static boolean fileValidate(String value) {
		if (value == null || "".equals(value)) {
			return false;
		}
		String lowerCase = value.toLowerCase();
		// This is plain substring search, so "name=a..b" is flagged even though it is not a path.
		if (lowerCase.contains("..") || lowerCase.contains("../") || lowerCase.contains("//")) {
			return true;
		}
		return false;
	}
}
