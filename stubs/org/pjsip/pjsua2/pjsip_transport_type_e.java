/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1);

    private final int value;

    pjsip_transport_type_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * An unknown value gives null here; pjsua2 throws IllegalArgumentException.
     */
    public static pjsip_transport_type_e swigToEnum(int value) {
        for (pjsip_transport_type_e v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
