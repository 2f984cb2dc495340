/*
 * Matches callers against configured lists: isvalidip takes exact IPs or IPv4 CIDR entries,
 * isValidDns compares a Host value with and without its port, and segment checks turn both sides
 * into 32-bit numbers via toLong.
 */
package com.peldelia.gateway.util;

import java.util.ArrayList;
import java.util.List;

/**
 * IP与域名匹配：IP列表项可为单个地址或IPv4网段(如 10.0.0.0/8)。
 */
public class IpUtils {

    private IpUtils() {
    }

    public static List<String> splitAddresses(String addresses) {
        List<String> list = new ArrayList<>();
        // Blank pieces are dropped, so "a, ,b " gives [a, b]; a null argument throws.
        for (String address : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                list.add(address.trim());
            }
        }
        return list;
    }

    public static boolean isvalidip(List<String> ipList, String ip) {
        if (ipList == null || ip == null) {
            return false;
        }
        for (String entry : ipList) {
            if (entry == null) {
                continue;
            }
            entry = entry.trim();
            if (entry.equals(ip) || (entry.contains("/") && inSegment(entry, ip))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the Host header, with or without its port, is one of the comma-separated hosts.
     */
    public static boolean isValidDns(String hosts, String dns) {
        if (hosts == null || dns == null) {
            return false;
        }
        // The port is cut at the last colon: api.local:8080 is tried as itself and as api.local.
        String host = dns.contains(":") ? dns.substring(0, dns.lastIndexOf(':')) : dns;
        for (String entry : splitAddresses(hosts)) {
            if (entry.equalsIgnoreCase(dns) || entry.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inSegment(String segment, String ip) {
        String[] parts = segment.split("/");
        long network = toLong(parts[0]);
        long address = toLong(ip);
        // Anything that is not four dot-separated numbers, on either side, makes the segment miss.
        if (network < 0 || address < 0) {
            return false;
        }
        // A non-numeric prefix length throws NumberFormatException out of isvalidip.
        int bits = Integer.parseInt(parts[1].trim());
        long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        return (network & mask) == (address & mask);
    }

    private static long toLong(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        long value = 0;
        for (String octet : octets) {
            try {
                value = (value << 8) | Integer.parseInt(octet);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }
}
