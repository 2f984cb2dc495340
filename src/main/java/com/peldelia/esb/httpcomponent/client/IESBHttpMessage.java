package com.peldelia.esb.httpcomponent.client;

/**
 * HTTP消息接口，描述发送出的HTTP请求报文和返回的HTTP应答报文所包含的对象数据
 */
public interface IESBHttpMessage {
	/**
	 * 自定义HTTP消息系统级头信息字段名前缀
	 */
	public static final String PREFIX = "$client_";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：业务系统服务器IPV4地址
	 */
	public static final String HOST = PREFIX + "host";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：业务系统服务器端口号
	 */
	public static final String PORT = PREFIX + "port";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：业务系统服务器URL协议名
	 */
	public static final String PROTOCOL = PREFIX + "protocol";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：业务系统服务URL
	 */
	public static final String URL = PREFIX + "url";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：客户端发送报文超时时间
	 */
	public static final String SEND_TIME_OUT = PREFIX + "sendTimeOut";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：请求消息的HTTP消息方法
	 */
	public static final String METHOD = "$tip_method";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：证书
	 */
	public static final String CERTIFICATES = "certificates";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：请求时制定的编码
	 */
	public static final String PROVIDER_REQUEST_ENCODING = "provider.requst.encoding";
	
	/**
	 * 自定义HTTP消息系统级头信息字段：应答时指定的编码
	 */
	public static final String PROVIDER_RESPONSE_ENCODING = "provider.response.encoding";
	
	/**
	 * 当前消息编码
	 */
	public static final String CURRENT_MESSAGE_ENCODING = "current.message.encoding";
	
	/**
	 * 内容类型
	 */
	public static final String CONTENT_TYPE = "content-type";
	
	/**
	 * Lowercase charset name. Java charset lookup ignores case, so this resolves the same as
	 * "UTF-8".
	 */
	public static final String COMMON_UTF8 = "utf-8";
	
	/**
	 * 获得所有自定义设置的HTTP协议系统级头字段名集合
	 * 
	 * @return 返回字段名集合
	 */
	public String[] getSystemHeaderNames();
	
	/**
	 * 获得指定HTTP协议系统级头字段名的自定义设置的值
	 * 
	 * @param headerName 字段名
	 * @return 返回指定字段的值
	 */
	public Object getSystemHeader(String headerName);

	/**
	 * 新增指定HTTP协议系统级头字段的自定义设置的值
	 * 
	 * @param headerName 字段名
	 * @param value 字段值
	 */
	public void addSystemHeader(String headerName, Object value);

	/**
	 * 获得所有HTTP协议头字段名集合
	 * 
	 * @return 返回字段名集合
	 */
	public String[] getHttpHeaderNames();
	
	/**
	 * 获得指定HTTP协议头字段名的值
	 * 
	 * @param headerName 字段名
	 * @return 返回指定字段的值
	 */
	public Object getHttpHeader(String headerName);

	/**
	 * 新增指定HTTP协议头字段的值
	 * 
	 * @param headerName 字段名
	 * @param value 字段值
	 */
	public void addHttpHeader(String headerName, Object value);
	
	/**
	 * 获取HTTP消息体
	 *
	 * @return 返回消息体对象
	 */
	public Object getBody();
	
	/**
	 * 设置HTTP消息体
	 * 
	 * @param body 消息体对象
	 */
	public void setBody(Object body);
}
