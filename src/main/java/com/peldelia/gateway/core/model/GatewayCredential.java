/*
 * Carries one certificate entry of a gateway: the gateway id, the certificate name and type, an
 * enable status, and a Spring Boot Ssl object with the SSL settings. Fields are filled through the
 * constructor or the chaining setters, and none are validated.
 */
package com.peldelia.gateway.core.model;

import org.springframework.boot.web.server.Ssl;

/**
 * 网关凭证类
 */
public class GatewayCredential {
    private String gatewayId;       // 网关ID
    private String certificateType; // 证书类型
    private String name;            // 证书名称
    private String status;          // 启用状态
    /**
     * Stored as given rather than copied, so later changes made through another reference to the
     * same Ssl object show up here.
     */
    private Ssl sslConfig;          // SSL配置

    public GatewayCredential() {
    }

    /**
     * Parameter order differs from field order, since name and status come before certificateType.
     * All three are strings, so swapped arguments still compile.
     */
    public GatewayCredential(String gatewayId, String name, String status, String certificateType, Ssl sslConfig) {
        this.gatewayId = gatewayId;
        this.name = name;
        this.status = status;
        this.certificateType = certificateType;
        this.sslConfig = sslConfig;
    }

    /**
     * 获取网关ID
     * 
     * @return 网关ID
     */
    public String getGatewayId() {
        return gatewayId;
    }

    /**
     * 获取证书名称
     * 
     * @return 证书名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取启用状态
     * 
     * @return 启用状态
     */
    public String getStatus() {
        return status;
    }

    /**
     * 获取证书类型
     * 
     * @return 证书类型
     */
    public String getCertificateType() {
        return certificateType;
    }

    /**
     * 获取SSL配置
     * 
     * @return SSL配置
     */
    public Ssl getSslConfig() {
        return sslConfig;
    }

    /**
     * 设置网关ID
     * 
     * @param gatewayId 网关ID
     */
    public GatewayCredential setGatewayId(String gatewayId) {
        // Each setter returns this so calls can be chained.
        this.gatewayId = gatewayId;
        return this;
    }

    /**
     * 设置证书名称
     * 
     * @param name 证书名称
     */
    public GatewayCredential setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * 设置证书类型
     * 
     * @param certificateType 证书类型
     */
    public GatewayCredential setCertificateType(String certificateType) {
        this.certificateType = certificateType;
        return this;
    }

    /**
     * 设置启用状态
     * 
     * @param status 启用状态
     */
    public GatewayCredential setStatus(String status) {
        this.status = status;
        return this;
    }

    /**
     * 设置SSL配置
     * 
     * @param sslConfig SSL配置
     */
    public GatewayCredential setSslConfig(Ssl sslConfig) {
        this.sslConfig = sslConfig;
        return this;
    }
}
