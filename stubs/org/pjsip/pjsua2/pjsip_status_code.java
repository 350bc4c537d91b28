/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_MULTIPLE_CHOICES(300),
    PJSIP_SC_BAD_REQUEST(400),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_CONDITIONAL_REQUEST_FAILED(412),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_NOT_ACCEPTABLE_HERE(488),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /**
     * Unlike pjsua2, which throws IllegalArgumentException, an unknown value gives its class code
     * or null: 499 gives BAD_REQUEST, 700 gives null.
     */
    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        // a code not declared here maps to its class (4xx -> 400 ...)
        return value % 100 == 0 || value < 100 || value > 699 ? null : swigToEnum(value / 100 * 100);
    }
}
