/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent = "pjsua2";
    private long maxCalls = 4;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setMaxCalls(long maxCalls) {
        this.maxCalls = maxCalls;
    }

    public long getMaxCalls() {
        return maxCalls;
    }
}
