/*
 * A mutable holder for connection-pool settings. The field initializers act as defaults until the
 * setters replace them. toString prints every value, with timeToLive followed by its unit.
 */
package com.peldelia.gateway.core.config;

import java.util.concurrent.TimeUnit;

/**
 * Apache HttpClient 连接池配置，绑定 com.peldelia.gateway.apache.httpclient.*；未配置时使用默认值。
 */
public class ApacheHttpClientProperties {

    /**
     * A pool-wide cap. With the per-route default of 50, four routes can reach their own limit
     * before the 200 total is reached (200 / 50 = 4).
     */
    private int maxConnections = 200;

    private int maxConnectionsPerRoute = 50;

    /**
     * Read together with timeToLiveUnit: the defaults 900 and SECONDS come to 15 minutes.
     */
    private long timeToLive = 900;

    /**
     * Changing only the unit rescales the same number; for example, 900 with MINUTES would be 15
     * hours.
     */
    private TimeUnit timeToLiveUnit = TimeUnit.SECONDS;

    /**
     * Unlike timeToLive, this value and the two timeouts below have no unit field of their own.
     */
    private int connectionTimeout = 2000;

    private int connectionRequestTimeout = 3000;

    private int socketTimeout = 60000;

    /**
     * Also an int with no unit field; its default of 3000 equals connectionRequestTimeout but is a
     * separate setting.
     */
    private int connectionTimerRepeat = 3000;

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxConnectionsPerRoute() {
        return maxConnectionsPerRoute;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public TimeUnit getTimeToLiveUnit() {
        return timeToLiveUnit;
    }

    public void setTimeToLiveUnit(TimeUnit timeToLiveUnit) {
        this.timeToLiveUnit = timeToLiveUnit;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectionTimerRepeat() {
        return connectionTimerRepeat;
    }

    public void setConnectionTimerRepeat(int connectionTimerRepeat) {
        this.connectionTimerRepeat = connectionTimerRepeat;
    }

    @Override
    public String toString() {
        // The unit is printed after a space, so the default shows as "timeToLive=900 SECONDS".
        return "ApacheHttpClientProperties{maxConnections=" + maxConnections + ", maxConnectionsPerRoute="
            + maxConnectionsPerRoute + ", timeToLive=" + timeToLive + " " + timeToLiveUnit + ", connectionTimeout="
            + connectionTimeout + ", connectionRequestTimeout=" + connectionRequestTimeout + ", socketTimeout="
            + socketTimeout + ", connectionTimerRepeat=" + connectionTimerRepeat + "}";
    }
}
