/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    int status;
    pjsip_status_code code;
    String reason;
    long expiration;

    /** 0 when a final response came, an error number when none did (timeout, transport). */
    public int getStatus() {
        return status;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public long getExpiration() {
        return expiration;
    }
}
