/*
 * Describes one alert raised for a gateway: the gateway and its host, the rule and target types,
 * an error code and message, and the time. It can also name the microservice, the API and a cid.
 * Most setters return this so fields can be filled in a chain, but setGatewayHost, setApi and
 * setCid return void, so a chain must end at them. The seven-argument constructor fills every
 * field except serverName, api and cid, which stay null.
 */
package com.peldelia.gateway.core.model.alert;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * As a Spring component, a bean of this class is created through the no-argument constructor,
 * since the other constructor is not marked for injection.
 */
@Component
public class AlertMessage {
	private String gatewayCode;
	private String ruleType;
	/**
	 * Stored by reference, so a Date the caller changes after setting it also changes this alert's
	 * time.
	 */
	private Date alertTime;
	private String targetType;
	private String errorCode;
	private String alertMsg;
	private String gatewayHost;
	private String serverName;// 所属微服务
	private String api;
	private String cid;

	public String getGatewayHost() {
		return gatewayHost;
	}

	public void setGatewayHost(String gatewayHost) {
		this.gatewayHost = gatewayHost;
	}

	public String getGatewayCode() {
		return gatewayCode;
	}

	public AlertMessage setGatewayCode(String gatewayCode) {
		this.gatewayCode = gatewayCode;
		return this;
	}

	public String getRuleType() {
		return ruleType;
	}

	public AlertMessage setRuleType(String ruleType) {
		this.ruleType = ruleType;
		return this;
	}

	public Date getAlertTime() {
		return alertTime;
	}

	public AlertMessage setAlertTime(Date alertTime) {
		this.alertTime = alertTime;
		return this;
	}

	public String getTargetType() {
		return targetType;
	}

	public AlertMessage setTargetType(String targetType) {
		this.targetType = targetType;
		return this;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public AlertMessage setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getAlertMsg() {
		return alertMsg;
	}

	public AlertMessage setAlertMsg(String alertMsg) {
		this.alertMsg = alertMsg;
		return this;
	}

	public AlertMessage() {
		super();
	}

	public AlertMessage(String gatewayCode, String ruleType, Date alertTime, String targetType, String errorCode, String alertMsg, String gatewayHost) {
		super();
		this.gatewayCode = gatewayCode;
		this.ruleType = ruleType;
		this.alertTime = alertTime;
		this.targetType = targetType;
		this.errorCode = errorCode;
		this.alertMsg = alertMsg;
		this.gatewayHost = gatewayHost;
	}

	public String getServerName() {
		return serverName;
	}

	public AlertMessage setServerName(String serverName) {
		this.serverName = serverName;
		return this;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

}
