/*
 * Mutable per-key record of alarm throttling state used by AlarmStaticsUtil. It holds the current
 * window's start and end timestamps in milliseconds, the number of alarms allowed in that window,
 * a running total and the last call time. Instances are obtained through notNullInstance, since
 * the constructor is package-private. Nothing here synchronizes access.
 */
package com.peldelia.gateway.core.exception;

public class AlarmStaticsInfo {

    /**
     * A left range of 0 is read by AlarmStaticsUtil as never alarmed, which starts the first
     * window.
     */
    private long leftAlarmRange;
    private long rightAlarmRange;

    // 上一次告警时间
    private long lastAlarmTime;
    // 告警总次数
    private long alarmCount;
    // 告警间隔时间
    private long alarmInterval;
    // 当前告警时间段内的告警次数
    private long alarmTimes;
    // 告警类型
    private String alarmType;

    AlarmStaticsInfo() {

    }

    public long getLastAlarmTime() {
        return lastAlarmTime;
    }

    public void setLastAlarmTime(long lastAlarmTime) {
        this.lastAlarmTime = lastAlarmTime;
    }

    public long getAlarmCount() {
        return alarmCount;
    }

    public void setAlarmCount(long alarmCount) {
        this.alarmCount = alarmCount;
    }

    public long getAlarmInterval() {
        return alarmInterval;
    }

    public void setAlarmInterval(long alarmInterval) {
        this.alarmInterval = alarmInterval;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    /**
     * Every numeric field starts at 0, which routes the first allowAlarm call into its
     * first-window branch. alarmType stays null until that branch sets it.
     */
    public static AlarmStaticsInfo notNullInstance(){
        AlarmStaticsInfo alarmStaticsInfo = new AlarmStaticsInfo();
        alarmStaticsInfo.setLeftAlarmRange(0);
        alarmStaticsInfo.setRightAlarmRange(0);
        alarmStaticsInfo.setAlarmInterval(0);
        alarmStaticsInfo.setAlarmCount(0);
        alarmStaticsInfo.setLastAlarmTime(0);
        alarmStaticsInfo.setAlarmTimes(0);
        return alarmStaticsInfo;
    }

    public long getLeftAlarmRange() {
        return leftAlarmRange;
    }

    public void setLeftAlarmRange(long leftAlarmRange) {
        this.leftAlarmRange = leftAlarmRange;
    }

    public long getRightAlarmRange() {
        return rightAlarmRange;
    }

    public void setRightAlarmRange(long rightAlarmRange) {
        this.rightAlarmRange = rightAlarmRange;
    }

    public long getAlarmTimes() {
        return alarmTimes;
    }

    public void setAlarmTimes(long alarmTimes) {
        this.alarmTimes = alarmTimes;
    }
}
