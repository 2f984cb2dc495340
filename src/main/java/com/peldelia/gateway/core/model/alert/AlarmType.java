package com.peldelia.gateway.core.model.alert;

/**
 * ALL matches every alarm kind rather than naming a separate one.
 */
public enum AlarmType {
	/**
	 * .API异常
	 */
	API_EXCEPTION,
	/**
	 * .API变更
	 */
	API_ALTER, 
	/**
	 * .资源监控告警
	 */
	RESOURCE_ALARM, 
	/**
	 * .ES监控告警
	 */
	ES_ALARM, 
	/**
	 * .安全监控告警
	 */
	SECURITY_ALARM, 
	/**
	 * .所有告警
	 */
	ALL;
}
