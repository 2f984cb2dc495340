/*
 * Rate-limits alarms per key: allowAlarm allows at most one alarm per 10-second window. A window
 * opens at the first allowed call, and a new one opens on the first call after it ends. State
 * lives in one static map shared by all callers, with one AlarmStaticsInfo per key.
 */
package com.peldelia.gateway.core.exception;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmStaticsUtil {

    private static ConcurrentHashMap<String, AlarmStaticsInfo> alarmMap = new ConcurrentHashMap<>();

    /**
     * Worked case: a first call at t=1000 ms opens the window 1000 to 11000 and returns true. A
     * call at 5000 finds one alarm already in the window and returns false. A call at 12000 is
     * past 11000, so it opens 12000 to 22000 and returns true.
     */
    public static boolean allowAlarm(String key){
        // 告警间隔时间；10s
        int interval = 10;
        // 每interval的最大告警次数；1次
        int perTimes = 1;
        // 告警逻辑：在每个interval内，最大告警perTimes次，即告警限流

        AlarmStaticsInfo alarmStaticsInfo = Optional.ofNullable(alarmMap.get(key))
                .orElseGet(() -> {
                    AlarmStaticsInfo temp = AlarmStaticsInfo.notNullInstance();
                    // Created lazily on the first call for a key and kept in the map for later
                    // calls.
                    alarmMap.put(key, temp);
                    return temp;
                });

        // 当前时间戳
        long currentTimeMillis = System.currentTimeMillis();
        // 左时间阈值
        long leftAlarmRange = alarmStaticsInfo.getLeftAlarmRange();
        // 右时间阈值
        long rightAlarmRange = leftAlarmRange + interval * 1000;
        // 告警次数
        long alarmCount = alarmStaticsInfo.getAlarmCount();
        // 告警频次
        long alarmTimes = alarmStaticsInfo.getAlarmTimes();

        // 设置右时间阈值
        alarmStaticsInfo.setRightAlarmRange(rightAlarmRange);
        // 设置告警次数 + 1
        alarmStaticsInfo.setAlarmCount(alarmCount + 1);
        // 设置上次告警时间
        alarmStaticsInfo.setLastAlarmTime(currentTimeMillis);

        // 如果为第一次发起告警
        // 此时，处于第一个interval，以第一次告警时间为起始时间，允许此次告警
        if (leftAlarmRange == 0){
            // 设置左时间阈值 为当前时间
            alarmStaticsInfo.setLeftAlarmRange(currentTimeMillis);
            // 设置右时间阈值 为当前时间 + interval
            alarmStaticsInfo.setRightAlarmRange(currentTimeMillis + interval * 1000);
            // 设置告警频次 + 1
            alarmStaticsInfo.setAlarmTimes(alarmTimes + 1);
            // 设置告警类型
            alarmStaticsInfo.setAlarmType(key);
            return true;
        }

        // 如果当前时间小于右时间阈值，则处于上一次告警时间段内
        // 且 告警频次没达到阈值，则允许此次告警
        if (currentTimeMillis <= rightAlarmRange && alarmTimes < perTimes){
            // 设置告警频次 + 1
            alarmStaticsInfo.setAlarmTimes(alarmTimes + 1);
            // 设置告警总次数 + 1
            alarmStaticsInfo.setAlarmCount(alarmCount + 1);
            // The window end is always recomputed as start plus 10 s, so a call exactly at the end
            // still counts as inside it. The running total and last call time set above change on
            // every call, refused ones included.
            return true;
        }

        // 如果当前时间大于右时间阈值，则告警时间已过
        // 下一个告警时间段已经开启，允许本次告警
        if (currentTimeMillis > rightAlarmRange){
            // 告警频次置为1
            alarmStaticsInfo.setAlarmTimes(1);
            // 设置左时间阈值 为当前时间
            alarmStaticsInfo.setLeftAlarmRange(currentTimeMillis);
            // 设置右时间阈值 为当前时间 + interval
            alarmStaticsInfo.setRightAlarmRange(currentTimeMillis + interval * 1000);
            // Resetting the window count to 1 counts this call as the new window's one allowed
            // alarm.
            return true;
        }

        // 不满足上述所有条件都不允许本次告警
        return false;
    }

}
