/*
 * Ten constants; matching text against name() with equals is case-sensitive.
 */
package com.peldelia.gateway.common;

/**
 * SQL注入检测关键字：名称即为小写的关键字。
 */
public enum SqlKeyword {
    select, insert, update, delete, drop, truncate, union, exec, declare, alter
}
