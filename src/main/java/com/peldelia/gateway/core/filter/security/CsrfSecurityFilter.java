package com.peldelia.gateway.core.filter.security;

import com.peldelia.gateway.core.model.SecuritySetting;
import com.peldelia.gateway.util.HttpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class CsrfSecurityFilter {

    private static final Logger log = LoggerFactory.getLogger(CsrfSecurityFilter.class);


    /**
     * The request counts as an attack unless the referer list contains the caller's IP address as
     * a substring.
     */
    public boolean filter(ServerHttpRequest request, String body, SecuritySetting setting) {

        boolean isAttack = false;
        String refererHeaderStr = setting.getRefererList();
        if (refererHeaderStr != null && !"".equals(refererHeaderStr)) {
           String hostHeader = HttpUtils.getIpAddress(request);
            assert hostHeader != null;
            if (!refererHeaderStr.contains(hostHeader)) {
               isAttack = true;
            }
        } else {
            // An empty or null referer list flags every request once the check is enabled.
            isAttack = true;
        }
        return isAttack;
    }

}
