/*
 * Flags a request as a command-injection attempt when it contains any entry from the
 * comma-separated blacklist in SecuritySetting. The query string is always searched. The body is
 * searched only when the request's trace map does not mark it as a multipart request.
 */
package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.SecuritySetting;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class CommandSecurityFilter {

    private static final Logger log = LoggerFactory.getLogger(CommandSecurityFilter.class);

    public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {
        String securityCommandInjectionBlacklistStr = setting.getCommandBlackList();
        // A null or empty blacklist means nothing can match, so the request is never flagged.
        if (securityCommandInjectionBlacklistStr == null || "".equals(securityCommandInjectionBlacklistStr)) {
            return false;
        }
        boolean isAttack = false;
        // Boolean.parseBoolean returns false for null, so a missing "MULTIPART_REQUEST" entry lets
        // the body be searched.
        String flag = (String) ApiGatewayCache.getTraceMap(request.getId()).get("MULTIPART_REQUEST");
        // Entries are used exactly as split, without trimming, so a blacklist "rm, ls" searches
        // for "rm" and " ls".
        String[] blacklistSplit = securityCommandInjectionBlacklistStr.split(",");
        List<String> blackListStr = Arrays.asList(blacklistSplit);
        String query = request.getURI().getQuery();
        for (String str : blackListStr) {
            // Example: blacklist ";,|" and query "a=1;ls" contain ";", so the result is true even
            // if the body is clean.
            if (query != null && query.contains(str)) {
                isAttack = true;
            } else if (!Boolean.parseBoolean(flag)) {
                if (body != null && body.contains(str)) {
                    isAttack = true;
                }
            }
        }
        return isAttack;
    }

}
