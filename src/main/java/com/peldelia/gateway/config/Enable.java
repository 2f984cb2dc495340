/*
 * A two-state switch, ON or OFF, with no fields or methods.
 */
package com.peldelia.gateway.config;

public enum Enable {
    /**
     * 开启.
     */
    ON,
    /**
     * 关闭.
     */
    OFF;
}
