/*
 * Plain holder for one circuit-breaking policy, filled from the policy's JSON by
 * DegradePolicyConfigCache; any property the JSON omits keeps the initial value given here.
 */
package com.peldelia.gateway.core.model.policy;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;

/**
 * 熔断降级策略配置：属性名与 Sentinel DegradeRule 相同，按名复制到规则上。
 */
public class DegradeConfig {

    /**
     * Left at 0 when the JSON has no grade.
     */
    private int grade;

    private double count;

    /**
     * Recovery window as Sentinel reads it, in seconds.
     */
    private int timeWindow;

    /**
     * Starts at Sentinel's own default, so an omitted value behaves like a rule that never set it.
     */
    private int minRequestAmount = RuleConstant.DEGRADE_DEFAULT_MIN_REQUEST_AMOUNT;

    /**
     * 1.0 stands for a ratio of 100 percent unless the JSON sets another.
     */
    private double slowRatioThreshold = 1.0;

    /**
     * Statistics window length, 1000 milliseconds by default.
     */
    private int statIntervalMs = 1000;

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }

    public int getMinRequestAmount() {
        return minRequestAmount;
    }

    public void setMinRequestAmount(int minRequestAmount) {
        this.minRequestAmount = minRequestAmount;
    }

    public double getSlowRatioThreshold() {
        return slowRatioThreshold;
    }

    public void setSlowRatioThreshold(double slowRatioThreshold) {
        this.slowRatioThreshold = slowRatioThreshold;
    }

    public int getStatIntervalMs() {
        return statIntervalMs;
    }

    public void setStatIntervalMs(int statIntervalMs) {
        this.statIntervalMs = statIntervalMs;
    }
}
