/*
 * RedisKeyGenerator.routeKeyPattern applies it to the fixed parts around its wildcard.
 */
package com.peldelia.gateway.util;

/**
 * Redis glob模式：转义key中的方括号，使其按字面匹配。
 */
public class PatternUtils {

    private PatternUtils() {
    }

    public static String fmt(String pattern) {
        // For example gtw[a] becomes gtw\[a\].
        return pattern.replace("[", "\\[").replace("]", "\\]");
    }
}
