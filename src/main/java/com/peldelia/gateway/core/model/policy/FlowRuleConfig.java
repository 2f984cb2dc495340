/*
 * Plain holder for one flow-control policy, filled from the policy's JSON by
 * FlowRulePolicyConfigCache; omitted properties keep their Java defaults, except grade.
 */
package com.peldelia.gateway.core.model.policy;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;

/**
 * 流控策略配置：属性名与 Sentinel FlowRule 相同，按名复制到规则上。
 */
public class FlowRuleConfig {

    /**
     * Defaults to QPS, so a JSON without grade limits requests per second to count.
     */
    private int grade = RuleConstant.FLOW_GRADE_QPS;

    private double count;

    /**
     * Left at 0 when the JSON omits it, as are the warm-up and queueing values below.
     */
    private int controlBehavior;

    private int warmUpPeriodSec;

    private int maxQueueingTimeMs;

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

    public int getControlBehavior() {
        return controlBehavior;
    }

    public void setControlBehavior(int controlBehavior) {
        this.controlBehavior = controlBehavior;
    }

    public int getWarmUpPeriodSec() {
        return warmUpPeriodSec;
    }

    public void setWarmUpPeriodSec(int warmUpPeriodSec) {
        this.warmUpPeriodSec = warmUpPeriodSec;
    }

    public int getMaxQueueingTimeMs() {
        return maxQueueingTimeMs;
    }

    public void setMaxQueueingTimeMs(int maxQueueingTimeMs) {
        this.maxQueueingTimeMs = maxQueueingTimeMs;
    }
}
