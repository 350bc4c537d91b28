/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_CALLING(1),
    PJSIP_INV_STATE_INCOMING(2),
    PJSIP_INV_STATE_EARLY(3),
    PJSIP_INV_STATE_CONNECTING(4),
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    private final int value;

    pjsip_inv_state(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * An unknown value gives null here; pjsua2 throws IllegalArgumentException.
     */
    public static pjsip_inv_state swigToEnum(int value) {
        for (pjsip_inv_state v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
