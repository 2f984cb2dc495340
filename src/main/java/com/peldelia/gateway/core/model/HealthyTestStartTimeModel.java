/*
 * Pairs a health-check result string with an Instant, both null until their setters are called.
 */
package com.peldelia.gateway.core.model;

import java.time.Instant;

/**
 * 体检结果及其时间记录模型
 */
public class HealthyTestStartTimeModel {

    private String healthyTestRes;
    /**
     * Instant is immutable, so the stored time cannot change except by calling setInstant again.
     */
    private Instant instant;

    public HealthyTestStartTimeModel() {
    }

    public String getHealthyTestRes() {
        return healthyTestRes;
    }

    public void setHealthyTestRes(String healthyTestRes) {
        this.healthyTestRes = healthyTestRes;
    }

    public Instant getInstant() {
        return instant;
    }

    public void setInstant(Instant instant) {
        this.instant = instant;
    }
}
