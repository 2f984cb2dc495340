/*
 * One node of a gateway, as a mutable bean of IP, port and name, all strings.
 */
package com.peldelia.gateway.core.model;

/**
 * 网关下的一个服务节点。
 */
public class GatewayServerInfoVO {

    private String serverIP;

    /**
     * Text here, unlike the int serverPort in SystemThread, so comparing the two needs a
     * conversion.
     */
    private String serverPort;

    private String serverName;

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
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
}
