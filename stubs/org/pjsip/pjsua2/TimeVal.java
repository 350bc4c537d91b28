/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class TimeVal {
    private final long sec;
    private final long msec;

    TimeVal(long millis) {
        sec = millis / 1000;
        msec = millis % 1000;
    }

    public long getSec() {
        return sec;
    }

    public long getMsec() {
        return msec;
    }
}
