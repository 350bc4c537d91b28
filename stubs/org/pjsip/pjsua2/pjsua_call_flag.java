/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1);

    private final int value;

    pjsua_call_flag(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * An unknown value gives null here; pjsua2 throws IllegalArgumentException.
     */
    public static pjsua_call_flag swigToEnum(int value) {
        for (pjsua_call_flag v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
