/*
 * Identifies a node by IP, port, name and group id, all strings, through plain getters and
 * setters.
 */
package com.peldelia.gateway.core.model;

/**
 * 本节点的服务信息。
 */
public class ServerInfo {

    private String serverIp;

    private String serverPort;

    private String serverName;

    /**
     * The group id is the one field that GatewayServerInfoVO lacks. The other three fields
     * correspond, though the IP accessor is spelled serverIp here and serverIP there.
     */
    private String serverGroupId;

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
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
}
