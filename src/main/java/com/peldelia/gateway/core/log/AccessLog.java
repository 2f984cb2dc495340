/*
 * Holds one gateway access record as a mutable bean. It keeps the request (URL, path, query, host,
 * method, headers, body), the response (status, headers, body), timing, client and routing codes,
 * and error details. New records come from getLog, which copies a shared static template with
 * clone instead of calling the constructor, so every record starts from the template's defaults.
 * The record also acts as an InterceptorLog, and the methods marked @Override carry that contract
 * for cid, message id, transaction id, content length and position. Instances are Serializable, so
 * changing the fields changes the serialized form.
 */
package com.peldelia.gateway.core.log;

import com.peldelia.esb.server.elasticsearch.log.model.InterceptorLog;
import com.peldelia.gateway.core.exception.GatewayErrorCode;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class AccessLog implements Cloneable, Serializable, InterceptorLog {
  /**
   * Fixed stream identifier; changing it makes instances serialized under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 3567555481505925714L;

  /**
   * Prototype that getLog copies. It is built once when the class loads and is private and only
   * cloned here, so its fields stay at their defaults.
   */
  private static AccessLog template = new AccessLog();

  /**
   * Fields from here to responseBody start as empty strings, and processTime as 0, so a fresh copy
   * returns non-null values for them. The two header maps and every field from errorType on start
   * as null, and position as 0.
   */
  private String currentTime = "";
  private String traceId = "";
  /**
   * Created once for the template, and the shallow copy in getLog gives every record this same
   * Date object. Give a record its own time with setTime instead of changing this object in place.
   */
  private Date time = new Date();
  private String gatewayCode = "";
  private String type = "";
  /**
   * No unit is enforced here; the value is whatever the caller computed, and it stays 0 until set.
   */
  private long processTime = 0;
  private String urlCode = "";

  private String requestUrl = "";
  /**
   * Raw Map with no initial value; the setter keeps the very map it is given, so later changes to
   * that map show up in the record.
   */
  private Map requestHeaders;
  private String requestPath = "";
  private String requestQuery = "";
  private String requestHost = "";
  private String requestMethod = "";

  private String status = "";
  private String requestBody = "";
  private String responseBody = "";
  private Map responseHeader;
  private String errorType;
  private String errorCode;
  private String clientIp;
  private String clientId;
  private String operationCode;
  private String serviceCode;

  private String systemCode;
  private String domainCode;
  private String cid;

  private String messageId;
  private String transactionId;
  private String contentLength;
  private int position;
  private String requestId;
  private String serverId;
  private String protocol;
  private String exDictCode;
  private String exType;
  private String responseStatus;
  private String businessHost;
  
  

  public String getBusinessHost() {
    return businessHost;
  }

  public void setBusinessHost(String businessHost) {
    this.businessHost = businessHost;
  }

  /**
   * Returns a new record by cloning the template; Object.clone copies each field's value, so
   * strings and the time Date are shared with the template. Cloning cannot fail because the class
   * implements Cloneable, and the catch only satisfies the checked exception by turning it into
   * the gateway's system-exception runtime error.
   */
  public static AccessLog getLog() {
    try {
      return (AccessLog) template.clone();
    } catch (CloneNotSupportedException e) {
      throw GatewayErrorCode.SYSTEM_EXCEPTION.runtimeException(e);
    }
  }

  public String getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public void setResponseBody(String responseBody) {
    this.responseBody = responseBody;
  }

  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }

  public long getProcessTime() {
    return processTime;
  }

  public void setProcessTime(long processTime) {
    this.processTime = processTime;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getGatewayCode() {
    return gatewayCode;
  }

  public void setGatewayCode(String gatewayCode) {
    this.gatewayCode = gatewayCode;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getCurrentTime() {
    return currentTime;
  }

  public void setCurrentTime(String currentTime) {
    this.currentTime = currentTime;
  }

  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public void setRequestUrl(String requestUrl) {
    this.requestUrl = requestUrl;
  }

  public String getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(String requestMethod) {
    this.requestMethod = requestMethod;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public String getRequestQuery() {
    return requestQuery;
  }

  public String getRequestHost() {
    return requestHost;
  }

  public Map getRequestHeaders() {
    return requestHeaders;
  }

  public void setRequestHeaders(Map requestHeaders) {
    this.requestHeaders = requestHeaders;
  }

  public Map getResponseHeader() {
    return responseHeader;
  }

  public void setResponseHeader(Map responseHeader) {
    this.responseHeader = responseHeader;
  }

  public void setRequestPath(String requestPath) {
    this.requestPath = requestPath;
  }

  public void setRequestQuery(String requestQuery) {
    this.requestQuery = requestQuery;
  }

  public void setRequestHost(String requestHost) {
    this.requestHost = requestHost;
  }

  public String getUrlCode() {
    return urlCode;
  }

  public void setUrlCode(String urlCode) {
    this.urlCode = urlCode;
  }

  public String getClientIp() {
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getOperationCode() {
    return operationCode;
  }

  public void setOperationCode(String operationCode) {
    this.operationCode = operationCode;
  }

  public String getServiceCode() {
    return serviceCode;
  }

  public void setServiceCode(String serviceCode) {
    this.serviceCode = serviceCode;
  }

  public String getSystemCode() {
    return systemCode;
  }

  public void setSystemCode(String systemCode) {
    this.systemCode = systemCode;
  }

  public String getDomainCode() {
    return domainCode;
  }

  public void setDomainCode(String domainCode) {
    this.domainCode = domainCode;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  /**
   * cid is only stored and read back through the InterceptorLog accessors; nothing else in this
   * class uses it.
   */
  @Override
  public void setCid(String cid) {
    this.cid = cid;
  }

  @Override
  public String getTimestamp() {
    return null;
  }

  @Override
  public byte[] toBytes(int columnSeparator, int lineSeparator) {
    return new byte[0];
  }

  @Override
  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  @Override
  public String getTransactionId() {
    return transactionId;
  }

  @Override
  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  @Override
  public String getContentLength() {
    return contentLength;
  }

  @Override
  public void setContentLength(String contentLength) {
    this.contentLength = contentLength;
  }

  /**
   * position is the only int field on the InterceptorLog side; it is 0 until setPosition changes
   * it.
   */
  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public String getCid() {
    return cid;
  }

  @Override
  public String getMessageId() {
    return messageId;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public String getErrorType() {
    return errorType;
  }

  public void setErrorType(String errorType) {
    this.errorType = errorType;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getExDictCode() {
    return exDictCode;
  }

  public void setExDictCode(String exDictCode) {
    this.exDictCode = exDictCode;
  }

  public String getExType() {
    return exType;
  }

  public void setExType(String exType) {
    this.exType = exType;
  }

  public String getResponseStatus() {
    return responseStatus;
  }

  public void setResponseStatus(String responseStatus) {
    this.responseStatus = responseStatus;
  }

}
