/*
 * Links an alarm type to an alarm id, both plain strings.
 */
package com.peldelia.gateway.core.model.alert;

/**
 * 告警策略与告警配置的关系：配置缓存键为 alarmType + alarmId。
 */
public class ESBAlarmConfigRelation {

    private String alarmType;

    /**
     * Appended to alarmType to form the cache key; type "A" with id "7" gives "A7".
     */
    private String alarmId;

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }
}
