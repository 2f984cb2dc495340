/*
 * Names where a value is taken from and under which key, both as free strings.
 */
package com.peldelia.gateway.core.model.invoke;

/**
 * 调用规则取值的位置(Header、Query、Body)与键。
 */
public class PositionAndKeyModel {

    /**
     * Not an enum, so spellings such as "Header" versus "header" are not checked here.
     */
    private String position;

    private String key;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
