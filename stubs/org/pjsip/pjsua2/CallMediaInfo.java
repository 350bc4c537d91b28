/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final long index;
    private final pjmedia_type type;
    private final pjsua_call_media_status status;

    CallMediaInfo(long index, pjmedia_type type, pjsua_call_media_status status) {
        this.index = index;
        this.type = type;
        this.status = status;
    }

    public long getIndex() {
        return index;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }
}
