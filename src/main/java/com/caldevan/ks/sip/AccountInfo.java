/*
 * A mutable holder that MainActivity.registerAccount fills and hands to AppBootstrap, reusing the
 * instance already stored there. Strings start null and numbers 0, and no setter checks its value.
 * The port is kept as text and read by registerAccount, where "0" yields the domain "host" rather
 * than "host:0".
 */
package com.caldevan.ks.sip;

/**
 * The registered user's account: login fields, the switch and bridge the calls go through, and
 * the operator's call costs.
 */
public class AccountInfo {

    private String opcode;
    /**
     * registerAccount stores here the same username and password it puts into the SIP ID URI and
     * the digest credentials.
     */
    private String username;
    private String password;
    private boolean saveLogin;
    private String switchIp;
    /**
     * Kept as text: registerAccount compares it with "0" and appends it after a colon.
     */
    private String port;
    /**
     * registerAccount fills bridgeip and bridgePort from preferences, and stores empty text when
     * none is saved.
     */
    private String bridgeip;
    private String bridgePort;
    private int bridgeStatus;
    private int keepAliveInterval;
    private int directCallNormalCost;
    private int directCallSpecialCost;
    private int directCallPremiumCost;
    private int callbackNormalCost;
    private int callbackSpecialCost;
    private int callbackPremiumCost;
    private int pulseTime;

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSaveLogin(boolean saveLogin) {
        this.saveLogin = saveLogin;
    }

    public String getSwitchIp() {
        return switchIp;
    }

    public void setSwitchIp(String switchIp) {
        this.switchIp = switchIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getBridgeip() {
        return bridgeip;
    }

    public void setBridgeip(String bridgeip) {
        this.bridgeip = bridgeip;
    }

    public String getBridgePort() {
        return bridgePort;
    }

    public void setBridgePort(String bridgePort) {
        this.bridgePort = bridgePort;
    }

    public void setBridgeStatus(int bridgeStatus) {
        this.bridgeStatus = bridgeStatus;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setDirectCallNormalCost(int directCallNormalCost) {
        this.directCallNormalCost = directCallNormalCost;
    }

    public void setDirectCallSpecialCost(int directCallSpecialCost) {
        this.directCallSpecialCost = directCallSpecialCost;
    }

    public void setDirectCallPremiumCost(int directCallPremiumCost) {
        this.directCallPremiumCost = directCallPremiumCost;
    }

    public void setCallbackNormalCost(int callbackNormalCost) {
        this.callbackNormalCost = callbackNormalCost;
    }

    public void setCallbackSpecialCost(int callbackSpecialCost) {
        this.callbackSpecialCost = callbackSpecialCost;
    }

    public void setCallbackPremiumCost(int callbackPremiumCost) {
        this.callbackPremiumCost = callbackPremiumCost;
    }

    public void setPulseTime(int pulseTime) {
        this.pulseTime = pulseTime;
    }
}
