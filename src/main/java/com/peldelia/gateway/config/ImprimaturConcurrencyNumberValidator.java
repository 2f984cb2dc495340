/*
 * Holds the concurrency property name, its unlimited marker and default bounds, and checks whether
 * the type reported by ImprimaturMgr equals PERM.
 */
package com.peldelia.gateway.config;

import com.peldelia.ext.common.l7e.ImprimaturMgr;

/**
 * 并发数限制相关的授权常量与授权类型校验。
 *
 */
public class ImprimaturConcurrencyNumberValidator {
    /**
     * 并发数授权属性名.
     */
    public static final String  ESB_CONCURRENCY_NUMBER    = "concurrency";
    /**
     * 表示不限制并发数的属性值.
     */
    public static final String  UNLIMITED                 = "unlimited";
    /**
     * 默认的并发数最大值.
     */
    public static final int     DEFAULT_CONCURRENT__MAX_NUMBER  = 5;
    /**
     * 默认的并发数最小值.
     */
    public static final int     DEFAULT_CONCURRENT__MIN_NUMBER  = 1;

    private static final String TRIAL_TYPE                = "PERM";
    private static final String RELEASE_VERSION           = "8.7";

    /**
     * The type is read on every call; RequestLimiter calls this once, in its constructor.
     */
    public static boolean isPERM() {
        String type = ImprimaturMgr.getImprimatur().getType();
        return TRIAL_TYPE.equals(type);
    }

}
