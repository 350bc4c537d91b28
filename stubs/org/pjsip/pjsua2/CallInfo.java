/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    int id;
    pjsip_inv_state state;
    pjsip_status_code lastStatusCode;
    String lastReason = "";
    String remoteUri = "";
    String remoteContact = "";
    String localUri = "";
    String callIdString = "";
    TimeVal connectDuration = new TimeVal(0);
    TimeVal totalDuration = new TimeVal(0);
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /**
     * Strips the enum prefix, giving DISCONNECTED for that state, whereas pjsua2 uses pjsip's
     * state name, which is DISCONNCTD.
     */
    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    /** The reason phrase as the last response carried it. */
    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public TimeVal getTotalDuration() {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
