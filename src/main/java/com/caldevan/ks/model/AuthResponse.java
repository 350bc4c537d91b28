/*
 * Gson fills this holder from the JSON answer, matching each field by its @SerializedName key
 * where one is given and by the field's own name otherwise. No logic runs here: the values stay as
 * received, and any key missing from the JSON leaves its field null. There are only getters, so
 * Gson is the only writer of these values.
 */
package com.caldevan.ks.model;

import com.google.gson.annotations.SerializedName;

/**
 * The operator's answer to cliu?custdet=... (ApiService.getCustomerDetails). Every value is
 * base64-encoded; the callers decode them with App_Sip_On.decodeBase64. The JSON names are the
 * settings keys SettingsActivity.saveSettings stores the values under.
 */
public class AuthResponse {

    /**
     * The JSON key "status" fills statusMessage.
     */
    @SerializedName("status")
    private String statusMessage;
    @SerializedName("switchip")
    private String switchIp;
    @SerializedName("switch_port")
    private String switchPort;
    @SerializedName("bridge_ip")
    private String bridgeIp;
    @SerializedName("bridge_port")
    private String bridgePort;
    @SerializedName("header_text")
    private String headerText;
    @SerializedName("footer_color")
    private String footerColor;
    @SerializedName("bg_gradient_start")
    private String bgGradientStart;
    @SerializedName("tab_selected_color")
    private String tabSelectedColor;
    @SerializedName("tab_normal_color")
    private String tabNormalColor;
    @SerializedName("header_font_size")
    private String headerFontSize;
    @SerializedName("tab_content_color")
    private String tabContentColor;
    @SerializedName("bridge_status")
    private String bridgeStatus;
    /**
     * The JSON key "pt" fills pulseTime.
     */
    @SerializedName("pt")
    private String pulseTime;
    /**
     * ep, dspo, drpo, rep and kai carry no annotation, so Gson matches JSON keys spelled exactly
     * like the field names.
     */
    private String ep;
    private String dspo;
    private String drpo;
    private String rep;
    private String kai;
    /**
     * Key matching is case-sensitive, so the JSON must spell "Vip", "VUname" and "Vpwd" with these
     * capitals.
     */
    @SerializedName("Vip")
    private String vip;
    @SerializedName("VUname")
    private String vuName;
    @SerializedName("Vpwd")
    private String vpwd;
    /**
     * ivr and ballink are also keyed by their own field names.
     */
    private String ivr;
    @SerializedName("footer_text")
    private String footerText;
    private String ballink;

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getSwitchIp() {
        return switchIp;
    }

    public String getSwitchPort() {
        return switchPort;
    }

    public String getBridgeIp() {
        return bridgeIp;
    }

    public String getBridgePort() {
        return bridgePort;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFooterColor() {
        return footerColor;
    }

    public String getBgGradientStart() {
        return bgGradientStart;
    }

    public String getTabSelectedColor() {
        return tabSelectedColor;
    }

    public String getTabNormalColor() {
        return tabNormalColor;
    }

    public String getHeaderFontSize() {
        return headerFontSize;
    }

    public String getTabContentColor() {
        return tabContentColor;
    }

    public String getBridgeStatus() {
        return bridgeStatus;
    }

    public String getPulseTime() {
        return pulseTime;
    }

    public String getEp() {
        return ep;
    }

    public String getDspo() {
        return dspo;
    }

    public String getDrpo() {
        return drpo;
    }

    public String getRep() {
        return rep;
    }

    public String getKai() {
        return kai;
    }

    public String getVip() {
        return vip;
    }

    public String getVuName() {
        return vuName;
    }

    public String getVpwd() {
        return vpwd;
    }

    public String getIvr() {
        return ivr;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getBallink() {
        return ballink;
    }
}
