/*
 * Holds a gateway's log settings: an id, a status, a body size, a body record path and a
 * trace-message setting.
 */
package com.peldelia.gateway.core.model;

import com.peldelia.gateway.common.GatewayStatus;

public class GatewayLogSetting {

	private String id;
	private String stauts;
	/**
	 * Boxed Integer, so it is null until set and unboxing it before then throws.
	 */
	private Integer bodySize;
	private String bodyRecordPath;
	
	/**
	 * Starts as the code of GatewayStatus.STATUS_CLOSE, while the other fields start null.
	 */
	private String traceMessage = GatewayStatus.STATUS_CLOSE.getCode();

	
	
	
	public String getId() {
		return id;
	}
	public String getStauts() {
		return stauts;
	}
	/**
	 * Only setId returns this for chaining; the other setters return nothing.
	 */
	public GatewayLogSetting setId(String id) {
		this.id = id;
		return this;
	}
	public void setStauts(String stauts) {
		this.stauts = stauts;
	}
	public Integer getBodySize() {
		return bodySize;
	}
	public void setBodySize(Integer bodySize) {
		this.bodySize = bodySize;
	}
	public String getBodyRecordPath() {
		return bodyRecordPath;
	}
	public void setBodyRecordPath(String bodyRecordPath) {
		this.bodyRecordPath = bodyRecordPath;
	}
	public String getTraceMessage() {
		return traceMessage;
	}
	public void setTraceMessage(String traceMessage) {
		this.traceMessage = traceMessage;
	}
	
	
}
