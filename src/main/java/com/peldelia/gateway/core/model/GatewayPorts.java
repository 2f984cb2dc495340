/*
 * Holds one port entry of a gateway: the gateway id, the port and a type code, all as strings.
 */
package com.peldelia.gateway.core.model;

public class GatewayPorts {

    private String gatewayId;
    /**
     * Kept as a string, so nothing here parses the port or checks its range.
     */
    private String gatewayPort;
    private String typeCode;

    public GatewayPorts() {
    }

    public GatewayPorts(String gatewayId, String gatewayPort, String typeCode) {
        this.gatewayId = gatewayId;
        this.gatewayPort = gatewayPort;
        this.typeCode = typeCode;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    /**
     * Setters return this so an entry can be built in one chained expression.
     */
    public GatewayPorts setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
        return this;
    }

    public String getGatewayPort() {
        return gatewayPort;
    }

    public GatewayPorts setGatewayPort(String gatewayPort) {
        this.gatewayPort = gatewayPort;
        return this;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public GatewayPorts setTypeCode(String typeCode) {
        this.typeCode = typeCode;
        return this;
    }

    @Override
    public String toString() {
        // A null field prints as null inside the quotes, e.g. typeCode='null'.
        return "GatewayPorts{" +
                "gatewayId='" + gatewayId + '\'' +
                ", gatewayPort='" + gatewayPort + '\'' +
                ", typeCode='" + typeCode + '\'' +
                '}';
    }
}
