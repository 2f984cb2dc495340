/*
 * Pairs a CPU threshold and a memory threshold, each with a comparison operator code, all held as
 * strings.
 */
package com.peldelia.gateway.core.model.alert;

public class MonitorRule {
	/**
	 * Thresholds are strings, so parsing them to numbers and handling a bad value fall to the code
	 * that applies the rule.
	 */
	private String cpuThreshold;
	// gt ge lt le eq
	private String cpuOp;
	private String memThreshold;
	// gt ge lt le eq
	private String memOp;

	public String getCpuThreshold() {
		return cpuThreshold;
	}

	public void setCpuThreshold(String cpuThreshold) {
		this.cpuThreshold = cpuThreshold;
	}

	public String getCpuOp() {
		return cpuOp;
	}

	public void setCpuOp(String cpuOp) {
		this.cpuOp = cpuOp;
	}

	public String getMemThreshold() {
		return memThreshold;
	}

	public void setMemThreshold(String memThreshold) {
		this.memThreshold = memThreshold;
	}

	public String getMemOp() {
		return memOp;
	}

	public void setMemOp(String memOp) {
		this.memOp = memOp;
	}

	public MonitorRule() {
		super();
	}

	/**
	 * Arguments go CPU threshold, CPU operator, memory threshold, memory operator; all four are
	 * Strings, so a swapped pair still compiles.
	 */
	public MonitorRule(String cpuThreshold, String cpuOp, String memThreshold, String memOp) {
		super();
		this.cpuThreshold = cpuThreshold;
		this.cpuOp = cpuOp;
		this.memThreshold = memThreshold;
		this.memOp = memOp;
	}
}
