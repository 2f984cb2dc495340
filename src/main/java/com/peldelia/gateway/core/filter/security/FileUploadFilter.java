/*
 * Checks multipart uploads against the extension list from SecuritySetting.getFileUploadList.
 * filter takes every filename="..." value from the raw body with a regex and takes the part after
 * the last dot of each name. It reports an attack on the first name whose extension is not in the
 * list. On an attack, that name is put into the MDC and into the request's trace map in
 * ApiGatewayCache. A non-multipart request, or an empty or null list, returns false.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.SecuritySetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * UploadFilter
 *
 */
@Component
public class FileUploadFilter {
	private static final Logger log = LoggerFactory.getLogger(FileUploadFilter.class);
	
	public boolean filter(ServerHttpRequest request, String body, SecuritySetting securitySetting) {
		boolean isAttack = false;
		String securityFileUploadTypeStr = securitySetting.getFileUploadList();
		MediaType requestContentType = request.getHeaders().getContentType();
		if (requestContentType != null && requestContentType.getType().toLowerCase().startsWith("multipart")) {
			String fileName = extractFileName(body);
			List<String> fileNames = extractFileNames(body);
			// When no list is configured, every file passes.
			if (securityFileUploadTypeStr != null && !"".equals(securityFileUploadTypeStr)) {
				Set<String> allowedTypes = parseFileUploadTypes(securityFileUploadTypeStr);
				for (String name : fileNames) {
					String[] parts = name.split("\\.");
					// Comparison is case-sensitive, so "a.tar.GZ" gives "GZ", which does not match
					// a list entry "gz". A name with no dot, such as "README", gives the whole
					// name. A name made only of dots splits to an empty array and gives "".
					String extension = parts.length == 0 ? "" : parts[parts.length - 1];
					if (!allowedTypes.contains(extension)) {
						isAttack = true;
						// Replaces the first-found name, so the name logged is the one that
						// failed.
						fileName = name;
						break;
					}
				}
			}
			if(isAttack) {
				MDC.put("filename=", fileName);
				ApiGatewayCache.getTraceMap(request.getId()).put("filename=",fileName);
			}
		}
		return isAttack;
	}

	private static List<String> extractFileNames(String input) {
		List<String> names = new ArrayList<>();
		Matcher matcher = Pattern.compile("filename=\"([^\"]+)\"").matcher(input);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * Turns " .jpg, png ,," into {jpg, png}. Entries are trimmed, one leading dot is dropped and
	 * empty entries are skipped, so the list may be written with or without dots.
	 */
	private static Set<String> parseFileUploadTypes(String typeList) {
		Set<String> types = new HashSet<>();
		for (String type : typeList.split(",")) {
			String trimmed = type.trim();
			if (trimmed.startsWith(".")) {
				trimmed = trimmed.substring(1);
			}
			if (!trimmed.isEmpty()) {
				types.add(trimmed);
			}
		}
		return types;
	}

	/**
	 * Returns only the first filename="..." value, or an empty string when there is none; filter
	 * logs it unless the loop replaces it.
	 */
	public static String extractFileName(String input) {
		Pattern pattern = Pattern.compile("filename=\"([^\"]+)\"");
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}
}
