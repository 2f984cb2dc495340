/*
 * Holds one HTTP message as two separate header maps, custom system headers and ordinary HTTP
 * headers, plus an untyped body. Both maps are ConcurrentHashMap instances made in the
 * constructor, so header reads and writes from several threads need no locking, while the body
 * field has no synchronization of its own.
 */
package com.peldelia.esb.httpcomponent.client.impl;

import com.peldelia.esb.httpcomponent.client.IESBHttpMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP消息对象类<br/>
 * 保存发送出的HTTP请求报文和返回的HTTP应答报文的信息对象
 */
public class ESBHttpMessage implements IESBHttpMessage {
	/**
	 * 请求报文HTTP协议头字段集合对象
	 */
	private Map<String, Object> httpHeaders;
	
	/**
	 * 业务服务器系统级HTTP协议头自定义字段集合对象
	 */
	private Map<String, Object> systemHeaders;
	
	/**
	 * 消息类型。HTTP消息体对象
	 */
	private Object body;
	
	/**
	 * 默认构造函数
	 */
	public ESBHttpMessage() {
		// 线程安全MAP集合
		this.httpHeaders = new ConcurrentHashMap<String, Object>();
		this.systemHeaders = new ConcurrentHashMap<String, Object>();
	}

	@Override
	public String[] getSystemHeaderNames() {
		// Returns a copy of the keys present at the time of the call; headers added later do not
		// appear in the returned array.
		return this.systemHeaders.keySet().toArray(new String[this.systemHeaders.size()]);
	}

	@Override
	public Object getSystemHeader(String headerName) {
		return this.systemHeaders.get(headerName);
	}

	@Override
	public void addSystemHeader(String headerName, Object value) {
		// ConcurrentHashMap rejects null keys and values, so unlike addHttpHeader this throws
		// NullPointerException when either argument is null.
		this.systemHeaders.put(headerName, value);
	}

	@Override
	public String[] getHttpHeaderNames() {
		return this.httpHeaders.keySet().toArray(new String[this.httpHeaders.size()]);
	}

	@Override
	public Object getHttpHeader(String headerName) {
		return this.httpHeaders.get(headerName);
	}

	@Override
	public void addHttpHeader(String headerName, Object value) {
		// A repeated name replaces the earlier value, and a null name or value is dropped without
		// notice.
		if(null == headerName || null == value)	// 避免异常，防止保存到MAP键值为null或者值为null情况
			return;
		this.httpHeaders.put(headerName, value);
	}

	@Override
	public Object getBody() {
		return body;
	}

	@Override
	public void setBody(Object body) {
		this.body = body;
	}
}
