/*
 * Holds a link node's extra details (uri, ip, port, queue, broker name) and renders them as JSON
 * in toString through JsonUtils.
 */
package com.peldelia.gateway.core.model.node;

import com.peldelia.gateway.util.JsonUtils;

/**
 * 链路节点的扩展属性，以JSON文本存入节点日志。
 */
public class NodeExtParam {

    private String uri;

    private String ip;

    private String port;

    private String queue;

    private String brokerName;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toString() {
        // Any string concatenation or logging of this object produces this JSON, so adding a field
        // changes that text. How null fields appear depends on JsonUtils.
        return JsonUtils.toJson(this);
    }
}
