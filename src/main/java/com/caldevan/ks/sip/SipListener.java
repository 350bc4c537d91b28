/*
 * Callback contract that SipManager and SipCall use to hand SIP events to the app. An
 * implementation may leave onIncomingCall at its default, which routes it through onCallChanged.
 */
package com.caldevan.ks.sip;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the SIP stack's events (MyAppObserverService): call state changes and registration
 * results. Called on the SIP stack's thread.
 */
public interface SipListener {

    void onCallChanged(SipCall call);

    /** An incoming INVITE; by default it is a call change like any other. */
    default void onIncomingCall(SipCall call) {
        onCallChanged(call);
    }

    void onRegistrationState(pjsip_status_code code, String reason, int expireTime);
}
