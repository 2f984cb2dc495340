/*
 * Detects path-traversal text in a request. The query string is checked first. The body is checked
 * only when the request has a Content-Type whose main type does not start with "multipart".
 * fileValidate is static and matches on substrings only.
 */
package com.peldelia.gateway.core.filter.security;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class FileCatalogFilter {

    private static final Logger log = LoggerFactory.getLogger(FileCatalogFilter.class);


    public boolean filter(ServerHttpRequest request, String body) {
        boolean isAttack = false;
        MediaType requestContentType = request.getHeaders().getContentType();
        URI requestUrl = request.getURI();
        if (fileValidate(requestUrl.getQuery())) {
            isAttack = true;
        } else {
            // 非表单&文件上传类型
            if (requestContentType != null && !requestContentType.getType().toLowerCase().startsWith("multipart") && fileValidate(body)) {
                isAttack = true;
            }
        }
        return isAttack;
    }

    public static boolean fileValidate(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        str = str.toLowerCase();
        // Only ".." and "//" matter, because the other two patterns contain one of them. For
        // example, "dir=a/../b" matches, while "dir=a/b" does not.
        if (str.contains("..") || str.contains("../") || str.contains("//") || str.contains("/../")) {
            return true;
        }
        return false;
    }

}
