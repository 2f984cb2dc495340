/*
 * Pairs an exception-code string with an integer count. The constructor sets both at once, and the
 * setters can change either one later.
 */
package com.peldelia.gateway.core.model.exDict;

public class ExDictMatchModel {
    private String exDictCode;
    private int count;

    public ExDictMatchModel(String exDictCode, int count) {
        this.exDictCode = exDictCode;
        this.count = count;
    }

    public String getExDictCode() {
        return exDictCode;
    }

    public void setExDictCode(String exDictCode) {
        this.exDictCode = exDictCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
