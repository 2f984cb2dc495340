package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.util.HttpUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class CsrfSecurityFilter {

    private static final Logger log = LoggerFactory.getLogger(CsrfSecurityFilter.class);


    /**
     * The request counts as an attack unless the host of its Referer (else Origin) header is an
     * entry of the comma-separated referer list, given as a host or a URL; a request with neither
     * header is matched by the caller's IP address.
     */
    public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {

        boolean isAttack = false;
        String refererList = setting.getRefererList();
        if (refererList != null && !"".equals(refererList)) {
           String referer = Optional.ofNullable(request.getHeaders().getFirst(HttpHeaders.REFERER)).orElse(request.getHeaders().getOrigin());
           String callerHost = referer == null ? HttpUtils.getIpAddress(request) : UriComponentsBuilder.fromUriString(referer).build().getHost();
           isAttack = true;
           for (String entry : refererList.split(",")) {
               String allowed = entry.contains("://") ? UriComponentsBuilder.fromUriString(entry.trim()).build().getHost() : entry.trim();
               if (allowed != null && allowed.equalsIgnoreCase(callerHost)) {
                   isAttack = false;
               }
           }
        } else {
            // An empty or null referer list flags every request once the check is enabled.
            isAttack = true;
        }
        return isAttack;
    }

}
