/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * An unknown value gives null here; pjsua2 throws IllegalArgumentException.
     */
    public static pjmedia_type swigToEnum(int value) {
        for (pjmedia_type v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
