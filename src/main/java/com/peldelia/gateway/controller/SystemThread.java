/*
 * A mutable bean that records one thread-pool sample for a gateway node. It holds the server's id,
 * IP and port, the pool's active, core, maximum and current sizes, and a timestamp.
 */
package com.peldelia.gateway.controller;

/**
 * 网关线程采样记录，写入日志存储的 systemThread 索引。
 */
public class SystemThread {

    private String serverId;

    private String serverIp;

    /**
     * An int here, while ServerInfo and GatewayServerInfoVO keep the port as a String, so moving
     * values between them needs a conversion.
     */
    private int serverPort;

    /**
     * The int counts read 0 when they were never set, which looks the same as a sampled zero.
     */
    private int activeThreadSize;

    private int coreThreadSize;

    private int maxThreadSize;

    private int poolSize;

    /**
     * Stored as text, so its format is whatever the producer writes.
     */
    private String timestamp;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getActiveThreadSize() {
        return activeThreadSize;
    }

    public void setActiveThreadSize(int activeThreadSize) {
        this.activeThreadSize = activeThreadSize;
    }

    public int getCoreThreadSize() {
        return coreThreadSize;
    }

    public void setCoreThreadSize(int coreThreadSize) {
        this.coreThreadSize = coreThreadSize;
    }

    public int getMaxThreadSize() {
        return maxThreadSize;
    }

    public void setMaxThreadSize(int maxThreadSize) {
        this.maxThreadSize = maxThreadSize;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
