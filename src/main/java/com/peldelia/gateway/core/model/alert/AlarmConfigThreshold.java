/*
 * Carries CPU and memory alarm switches with their integer thresholds, plus a list of security
 * codes, as a plain mutable bean.
 */
package com.peldelia.gateway.core.model.alert;

import java.util.List;

public class AlarmConfigThreshold {
	/**
	 * Primitive fields default to false and 0, so an alarm that was never set is off and its
	 * threshold is zero.
	 */
	private boolean cpuAlarm;
	private int cpuThreshold;
	private boolean memoryAlarm;
	private int memoryThreshold;
	private List<String> securityCode;

	public boolean isCpuAlarm() {
		return cpuAlarm;
	}

	public void setCpuAlarm(boolean cpuAlarm) {
		this.cpuAlarm = cpuAlarm;
	}

	public int getCpuThreshold() {
		return cpuThreshold;
	}

	public void setCpuThreshold(int cpuThreshold) {
		this.cpuThreshold = cpuThreshold;
	}

	public boolean isMemoryAlarm() {
		return memoryAlarm;
	}

	public void setMemoryAlarm(boolean memoryAlarm) {
		this.memoryAlarm = memoryAlarm;
	}

	public int getMemoryThreshold() {
		return memoryThreshold;
	}

	public void setMemoryThreshold(int memoryThreshold) {
		this.memoryThreshold = memoryThreshold;
	}

	/**
	 * Returns the stored list itself, so changes to it show through this object; it is null until
	 * set.
	 */
	public List<String> getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(List<String> securityCode) {
		this.securityCode = securityCode;
	}

}
