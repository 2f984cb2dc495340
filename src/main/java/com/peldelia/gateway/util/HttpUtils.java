/*
 * Static helpers that resolve the caller's address from proxy headers or the connection, and this
 * host's own address.
 */
package com.peldelia.gateway.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.StringUtils;

/**
 * 请求来源IP与本机IP。
 */
public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The first address of X-Forwarded-For, else X-Real-IP, else the remote address of the
     * connection.
     */
    public static String getIpAddress(ServerHttpRequest request) {
        String forwarded = request.getHeaders().getFirst("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeaders().getFirst("X-Real-IP");
        if (StringUtils.hasText(realIp)) {
            return realIp.trim();
        }
        InetSocketAddress remote = request.getRemoteAddress();
        if (remote == null) {
            // A request without a remote address yields null, so callers must allow for it.
            return null;
        }
        // An unresolved socket address has no InetAddress, so its host string is returned instead.
        return remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
    }

    public static String getSystemIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host cannot be resolved.
            return "127.0.0.1";
        }
    }
}
