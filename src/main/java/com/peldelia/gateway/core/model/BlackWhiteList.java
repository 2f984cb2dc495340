/*
 * Plain data holder for one black or white list entry of a gateway: state, hosts, ips, name, kind,
 * description, and the owning gateway's id and code. All of them are strings, and nothing is
 * parsed or checked.
 */
package com.peldelia.gateway.core.model;

public class BlackWhiteList {

  private String id;
  private String state;
  /**
   * hosts and ips are each one string; this class fixes neither how many entries it holds nor how
   * they are separated.
   */
  private String hosts;
  private String ips;
  private String gatewayId;
  private String gatewayCode;
  private String name;
  private String kind;
  private String description;

  /**
   * Leaves every field null, to be filled through the setters.
   */
  public BlackWhiteList() {
  }

  /**
   * All nine parameters are strings, so the compiler cannot catch swapped arguments; keep to the
   * order id, state, hosts, ips, gatewayId, gatewayCode, name, kind, description.
   */
  public BlackWhiteList(String id, String state, String hosts, String ips, String gatewayId, String gatewayCode, String name, String kind, String description) {
    this.id = id;
    this.state = state;
    this.hosts = hosts;
    this.ips = ips;
    this.gatewayId = gatewayId;
    this.gatewayCode = gatewayCode;
    this.name = name;
    this.kind = kind;
    this.description = description;
  }

  public String getGatewayCode() {
    return gatewayCode;
  }

  /**
   * Every setter returns this, so an entry can be built by chaining, e.g. new
   * BlackWhiteList().setId(a).setState(b).
   */
  public BlackWhiteList setGatewayCode(String gatewayCode) {
    this.gatewayCode = gatewayCode;
    return this;
  }

  public String getId() {
    return id;
  }

  public BlackWhiteList setId(String id) {
    this.id = id;
    return this;
  }

  public String getState() {
    return state;
  }

  public BlackWhiteList setState(String state) {
    this.state = state;
    return this;
  }

  public String getHosts() {
    return hosts;
  }

  public BlackWhiteList setHosts(String hosts) {
    this.hosts = hosts;
    return this;
  }

  public String getGatewayId() {
    return gatewayId;
  }

  public BlackWhiteList setGatewayId(String gatewayId) {
    this.gatewayId = gatewayId;
    return this;
  }

  public String getName() {
    return name;
  }

  public BlackWhiteList setName(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public BlackWhiteList setDescription(String description) {
    this.description = description;
    return this;
  }

  public String getIps() {
    return ips;
  }

  public BlackWhiteList setIps(String ips) {
    this.ips = ips;
    return this;
  }

  public String getKind() {
    return kind;
  }

  public BlackWhiteList setKind(String kind) {
    this.kind = kind;
    return this;
  }

  @Override
  public String toString() {
    // Prints each field in single quotes, and a null field shows as null inside them, e.g.
    // hosts='null'.
    return "BlackWhiteList{" +
            "id='" + id + '\'' +
            ", state='" + state + '\'' +
            ", hosts='" + hosts + '\'' +
            ", ips='" + ips + '\'' +
            ", gatewayId='" + gatewayId + '\'' +
            ", gatewayCode='" + gatewayCode + '\'' +
            ", name='" + name + '\'' +
            ", kind='" + kind + '\'' +
            ", description='" + description + '\'' +
            '}';
  }
}
