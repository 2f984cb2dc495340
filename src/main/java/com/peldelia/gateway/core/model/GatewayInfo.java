/*
 * Describes one gateway by id, name and on/off status, with the server nodes under it.
 */
package com.peldelia.gateway.core.model;

import java.util.List;

/**
 * 网关信息：status 为 GatewayStatus 的开关码。
 */
public class GatewayInfo {

    private String id;

    private String name;

    /**
     * Holds "1" for STATUS_OPEN or "0" for STATUS_CLOSE, compared as strings.
     */
    private String status;

    /**
     * Null until set; the getter returns the stored list, not a copy.
     */
    private List<GatewayServerInfoVO> gatewayServerInfoVOList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<GatewayServerInfoVO> getGatewayServerInfoVOList() {
        return gatewayServerInfoVOList;
    }

    public void setGatewayServerInfoVOList(List<GatewayServerInfoVO> gatewayServerInfoVOList) {
        this.gatewayServerInfoVOList = gatewayServerInfoVOList;
    }
}
