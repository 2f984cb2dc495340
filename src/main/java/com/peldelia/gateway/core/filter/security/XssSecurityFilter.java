/*
 * Flags a request as cross-site scripting when its query string, or else its body, contains text
 * shaped like an HTML tag. Multipart bodies are checked too.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.model.SecuritySetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class XssSecurityFilter {
	private static final Logger log = LoggerFactory.getLogger(XssSecurityFilter.class);
	/**
	 * Matches "<", then a run of quoted strings or characters other than quotes and ">", then ">".
	 * "<b>" and "<a href='x>y'>" match, while "a < b" with no closing ">" does not.
	 */
	private static final Pattern XSS_PATTERN = Pattern.compile("<(\\\"[^\\\"]*\\\"|'[^']*'|[^'\\\">])*>");
	
	public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {
		boolean isAttack = false;
		String query = request.getURI().getQuery();
		if (checkXss(query)) {
			isAttack = true;
		} else if (checkXss(body)) {
			isAttack = true;
		}
		return isAttack;
		
	}
	
	/**
	 * check XSS
	 * @param value
	 * @return
	 */
	public static boolean checkXss(String value) {
		if (value == null || "".equals(value)) {
			return false;
		}
		String lowerCase = value.toLowerCase();
		Matcher matcher = XSS_PATTERN.matcher(lowerCase);
		return matcher.find();
	}
}
