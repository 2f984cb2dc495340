/*
 * Describes one alarm configuration: its id, name and on/off state, an optional nested CPU/memory
 * threshold block, and the interval, count, target, method, message, custom class and system code
 * that govern sending. It is a plain mutable bean with void setters and no logic, so any defaults
 * or checks belong to its readers.
 */
package com.peldelia.gateway.core.model.alert;

import com.peldelia.gateway.config.Enable;

public class ESBAlarmConfigInfo {
	private String id;
	private String name;
	/** 是否启用 */
	private Enable enable;
	/** RESOURCE_ALARM方式监控使用 */
	private AlarmConfigThreshold alarmConfig;

	/**
	 * Boxed Integers, so both are null when unset rather than zero; readers must check before
	 * unboxing.
	 */
	private Integer alarmInterval;
	private Integer alarmTimes;
	/**
	 * The target, method, message and custom class are raw strings; nothing here checks their
	 * values.
	 */
	private String alarmObject;
	private String alarmMethod;
	private String alarmMessage;
	private String customAlarmClass;
	/**
	 * Null until set, like every field, since the class has only the implicit no-argument
	 * constructor.
	 */
	private String systemCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Enable getEnable() {
		return enable;
	}

	public void setEnable(Enable enable) {
		this.enable = enable;
	}

	public AlarmConfigThreshold getAlarmConfig() {
		return alarmConfig;
	}

	public void setAlarmConfig(AlarmConfigThreshold alarmConfig) {
		this.alarmConfig = alarmConfig;
	}

	public Integer getAlarmInterval() {
		return alarmInterval;
	}

	public void setAlarmInterval(Integer alarmInterval) {
		this.alarmInterval = alarmInterval;
	}

	public Integer getAlarmTimes() {
		return alarmTimes;
	}

	public void setAlarmTimes(Integer alarmTimes) {
		this.alarmTimes = alarmTimes;
	}

	public String getAlarmObject() {
		return alarmObject;
	}

	public void setAlarmObject(String alarmObject) {
		this.alarmObject = alarmObject;
	}

	public String getAlarmMethod() {
		return alarmMethod;
	}

	public void setAlarmMethod(String alarmMethod) {
		this.alarmMethod = alarmMethod;
	}

	public String getAlarmMessage() {
		return alarmMessage;
	}

	public void setAlarmMessage(String alarmMessage) {
		this.alarmMessage = alarmMessage;
	}

	public String getCustomAlarmClass() {
		return customAlarmClass;
	}

	public void setCustomAlarmClass(String customAlarmClass) {
		this.customAlarmClass = customAlarmClass;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

}
