/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE(0),
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_LOCAL_HOLD(2),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3),
    PJSUA_CALL_MEDIA_ERROR(4);

    private final int value;

    pjsua_call_media_status(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * An unknown value gives null here; pjsua2 throws IllegalArgumentException.
     */
    public static pjsua_call_media_status swigToEnum(int value) {
        for (pjsua_call_media_status v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
