/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class AccountInfo {
    boolean regIsActive;
    pjsip_status_code regStatus;
    String regStatusText = "";
    long regExpiresSec;
    String uri;

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public pjsip_status_code getRegStatus() {
        return regStatus;
    }

    public String getRegStatusText() {
        return regStatusText;
    }

    public long getRegExpiresSec() {
        return regExpiresSec;
    }

    public String getUri() {
        return uri;
    }
}
