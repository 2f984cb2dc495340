/*
 * Holds one gateway's security options as a mutable bean. It has per-feature switches for command,
 * SQL, path, upload, CSRF, XSS, TRACE, clickjacking, HSTS and SDOS protection, plus the lists and
 * thresholds those features read. The type has no logic: values go in through the all-arguments
 * constructor or the setters and come out through the getters unchanged. Every setter returns the
 * same instance, so a setting can be built by chaining calls after the no-argument constructor.
 * Switches are free-form strings, so whatever reads them decides which values count as enabled.
 */
package com.peldelia.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SecuritySetting {
	/**
	 * Identifier of this setting record; nothing here checks it, so it may stay null until set.
	 */
	private String id;
	/**
	 * Links the setting to its gateway; like every field, it starts null after the no-argument
	 * constructor.
	 */
	private String gatewayId;

	// 1.命令注入防护
	private String commandStauts;// 命令注入防护是否启用
	/**
	 * The blacklist is kept as one raw string, so splitting it into entries is left to the code
	 * that reads it.
	 */
	private String commandBlackList;// 命令注入安全策略黑名单
	private String sqlStauts;// 是否启用SQL注入防护

	// 2.目录遍历防护
	private String fileDownloadStauts;// 预防任意文件下载是否启用
	private String fileCatalogStauts;// 预防目录遍历攻击是否启用

	// 3.任意文件上传防护(使用黑名单的方式,只允许上传不在黑名单范围内的后缀的文件)
	private String fileUploadStauts;// 是否开启文件上传防护
	/**
	 * Also one raw string; the suffix separator and case handling are not fixed here.
	 */
	private String fileUploadList;// 文件类型后缀黑名单列表

	// 4.CSRF防护
	private String csrfStauts;// csrf防护设置是否启用
	private String refererList;// 可信的referer

	// 5.XSS防护
	private String xssStauts;// 是否启用XSS防护

	// 6.关闭HTTP TRACE方法
	private String traceStauts;// 关闭Trace功能命令是否启用
	
	// 7.防止ClickJacking
	@JsonProperty("xOptionsStauts")
	private String xOptionsStauts;//是否开启防止ClickJacking功能
	/**
	 * The explicit JSON names keep the keys spelled as the fields are. The accessors use a
	 * lowercase 'o' and 'f' (getXoptionsStauts, getXfreamOptions), so they would otherwise give
	 * different bean property names.
	 */
	@JsonProperty("xFreamOptions")
	private String xFreamOptions;//ClickJacking的options类型(deny,same_origin,allow_from)
	
	//8.配置HSTS
	private String hstsStauts;//配置HSTS是否被使用(始终使用HTTPS)
	/**
	 * Stored as a string, so the interval's unit and format are whatever the reader expects.
	 */
	private String hsts;//浏览器在指定的时间间隔内只能通过HTTPS方式访问
	
	//9.SDOS防护
	private String sdosStauts;//SDOS防护是否启动
	/**
	 * The three SDOS thresholds are boxed Integers, so they are null until set, and unboxing them
	 * without a check throws NullPointerException.
	 */
	private Integer requestTime;//请求时间阀值
	private Integer requestCount;//请求次数阀值
	private Integer requestResetBlacklist;//重置黑名单阀值
	private String sdosStopStauts;//SDOS黑名单IP
	
	private String description;

	/**
	 * No-argument constructor for deserializers and for chained setter calls; all fields start
	 * null.
	 */
	public SecuritySetting() {
	}

	/**
	 * Assigns all 23 fields in the order given. Many neighbouring parameters are Strings, so two
	 * swapped arguments still compile and land in the wrong field.
	 */
	public SecuritySetting(String id, String gatewayId, String commandStauts, String commandBlackList, String sqlStauts, String fileDownloadStauts,
			String fileCatalogStauts, String fileUploadStauts, String fileUploadList, String csrfStauts, String refererList,
			String xssStauts,String traceStauts,String xOptionsStauts,String xFreamOptions,String hstsStauts,String hsts,String sdosStauts,Integer requestTime,
			Integer requestCount,Integer requestResetBlacklist,String sdosStopStauts,String description) {
		this.id = id;
		this.gatewayId = gatewayId;
		this.commandStauts = commandStauts;
		this.commandBlackList = commandBlackList;
		this.sqlStauts = sqlStauts;
		this.fileDownloadStauts = fileDownloadStauts;
		this.fileCatalogStauts = fileCatalogStauts;
		this.fileUploadStauts = fileUploadStauts;
		this.fileUploadList = fileUploadList;
		this.csrfStauts = csrfStauts;
		this.refererList = refererList;
		this.xssStauts = xssStauts;
		this.traceStauts = traceStauts;
		this.xOptionsStauts = xOptionsStauts;
		this.xFreamOptions = xFreamOptions;
		this.hstsStauts = hstsStauts;
		this.hsts = hsts;
		this.sdosStauts = sdosStauts;
		this.requestTime = requestTime;
		this.requestCount = requestCount;
		this.requestResetBlacklist = requestResetBlacklist;
		this.sdosStopStauts = sdosStopStauts;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public String getCommandStauts() {
		return commandStauts;
	}

	public String getCommandBlackList() {
		return commandBlackList;
	}

	public String getSqlStauts() {
		return sqlStauts;
	}

	public String getFileDownloadStauts() {
		return fileDownloadStauts;
	}

	public String getFileCatalogStauts() {
		return fileCatalogStauts;
	}

	public String getFileUploadStauts() {
		return fileUploadStauts;
	}

	public String getFileUploadList() {
		return fileUploadList;
	}

	public String getCsrfStauts() {
		return csrfStauts;
	}

	public String getRefererList() {
		return refererList;
	}

	public String getXssStauts() {
		return xssStauts;
	}

	public String getTraceStauts() {
		return traceStauts;
	}

	/**
	 * The getter's spelling (lowercase 'o') differs from the field's, so the bean property name
	 * derived from it differs from the annotated JSON key.
	 */
	public String getXoptionsStauts() {
		return xOptionsStauts;
	}

	public String getXfreamOptions() {
		return xFreamOptions;
	}

	public String getHstsStauts() {
		return hstsStauts;
	}

	public String getHsts() {
		return hsts;
	}

	public String getSdosStauts() {
		return sdosStauts;
	}

	public Integer getRequestTime() {
		return requestTime;
	}

	public Integer getRequestCount() {
		return requestCount;
	}

	public Integer getRequestResetBlacklist() {
		return requestResetBlacklist;
	}

	public String getSdosStopStauts() {
		return sdosStopStauts;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Each setter stores the value as given, with no check or copy, and returns this so calls can
	 * be chained.
	 */
	public SecuritySetting setId(String id) {
		this.id = id;
		return this;
	}

	public SecuritySetting setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
		return this;
	}

	public SecuritySetting setCommandStauts(String commandStauts) {
		this.commandStauts = commandStauts;
		return this;
	}

	public SecuritySetting setCommandBlackList(String commandBlackList) {
		this.commandBlackList = commandBlackList;
		return this;
	}

	public SecuritySetting setSqlStauts(String sqlStauts) {
		this.sqlStauts = sqlStauts;
		return this;
	}

	public SecuritySetting setFileDownloadStauts(String fileDownloadStauts) {
		this.fileDownloadStauts = fileDownloadStauts;
		return this;
	}

	public SecuritySetting setFileCatalogStauts(String fileCatalogStauts) {
		this.fileCatalogStauts = fileCatalogStauts;
		return this;
	}

	public SecuritySetting setFileUploadStauts(String fileUploadStauts) {
		this.fileUploadStauts = fileUploadStauts;
		return this;
	}

	public SecuritySetting setFileUploadList(String fileUploadList) {
		this.fileUploadList = fileUploadList;
		return this;
	}

	public SecuritySetting setCsrfStauts(String csrfStauts) {
		this.csrfStauts = csrfStauts;
		return this;
	}

	public SecuritySetting setRefererList(String refererList) {
		this.refererList = refererList;
		return this;
	}

	public SecuritySetting setXssStauts(String xssStauts) {
		this.xssStauts = xssStauts;
		return this;
	}

	public SecuritySetting setTraceStauts(String traceStauts) {
		this.traceStauts = traceStauts;
		return this;
	}

	public SecuritySetting setXoptionsStauts(String xOptionsStauts) {
		this.xOptionsStauts = xOptionsStauts;
		return this;
	}

	public SecuritySetting setXfreamOptions(String xFreamOptions) {
		this.xFreamOptions = xFreamOptions;
		return this;
	}

	public SecuritySetting setHstsStauts(String hstsStauts) {
		this.hstsStauts = hstsStauts;
		return this;
	}

	public SecuritySetting setHsts(String hsts) {
		this.hsts = hsts;
		return this;
	}

	public SecuritySetting setSdosStauts(String sdosStauts) {
		this.sdosStauts = sdosStauts;
		return this;
	}

	/**
	 * Accepts null, which puts the threshold back to unset.
	 */
	public SecuritySetting setRequestTime(Integer requestTime) {
		this.requestTime = requestTime;
		return this;
	}

	public SecuritySetting setRequestCount(Integer requestCount) {
		this.requestCount = requestCount;
		return this;
	}

	public SecuritySetting setRequestResetBlacklist(Integer requestResetBlacklist) {
		this.requestResetBlacklist = requestResetBlacklist;
		return this;
	}

	public SecuritySetting setSdosStopStauts(String sdosStopStauts) {
		this.sdosStopStauts = sdosStopStauts;
		return this;
	}

	/**
	 * Free-text note; nothing in this type reads it.
	 */
	public SecuritySetting setDescription(String description) {
		this.description = description;
		return this;
	}

	

	

}
