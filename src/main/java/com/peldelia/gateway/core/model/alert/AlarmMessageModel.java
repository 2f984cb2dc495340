/*
 * One alarm as a mutable bean: a title, an AlarmType, a resource alarm type string, the operation
 * and client it concerns, cid, the reporting server's name and group, and a map of extra string
 * parameters.
 */
package com.peldelia.gateway.core.model.alert;

import java.util.Map;

/**
 * 发送给管理端的告警消息。
 */
public class AlarmMessageModel {

    private String title;

    /**
     * type is an enum, while resourceAlarmType is free text, so only the first is limited to fixed
     * values.
     */
    private AlarmType type;

    private String resourceAlarmType;

    private String operationCode;

    private String clientId;

    private String cid;

    /**
     * serverName and serverGroupId have the same names and String type as the fields in
     * ServerInfo.
     */
    private String serverName;

    private String serverGroupId;

    /**
     * Null until set. The getter returns the map itself, so entries a caller adds end up in this
     * message.
     */
    private Map<String, String> param;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AlarmType getType() {
        return type;
    }

    public void setType(AlarmType type) {
        this.type = type;
    }

    public String getResourceAlarmType() {
        return resourceAlarmType;
    }

    public void setResourceAlarmType(String resourceAlarmType) {
        this.resourceAlarmType = resourceAlarmType;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerGroupId() {
        return serverGroupId;
    }

    public void setServerGroupId(String serverGroupId) {
        this.serverGroupId = serverGroupId;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
