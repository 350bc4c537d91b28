/*
 * Starts the pjsua2 library once per process and keeps its Endpoint in a static field that
 * AppBootstrap and SipCall read. initialize stores the listener and starts the endpoint if it is
 * missing. It then creates a SipAccount from AppBootstrap's pending config when no account is
 * held. Calling initialize again only replaces the listener and may build the account. SipAccount
 * forwards registration results and incoming calls to that same listener; its unregister drops it
 * from AppBootstrap, so the next initialize builds a fresh account.
 */
package com.caldevan.ks.sip;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Runs the SIP library: one endpoint with a UDP transport on a free port, and the account built
 * from AppBootstrap's account config. Events go to the listener.
 */
public class SipManager {

    /**
     * Null until libStart succeeds; it is static so every SipManager and SipCall share the one
     * library instance.
     */
    public static Endpoint endpoint;
    /**
     * Package-visible so SipCall can read it; it stays null until initialize runs.
     */
    SipListener listener;

    /**
     * Threads other than the library's own must be known to it before they use it.
     */
    public static void registerThread() {
        // Does nothing before the library exists, and the check avoids registering a thread the
        // library already knows.
        if (endpoint == null || endpoint.libIsThreadRegistered()) {
            return;
        }
        try {
            endpoint.libRegisterThread(Thread.currentThread().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the library once, then creates the account if a config is waiting and there is no
     * account yet.
     */
    public void initialize(SipListener listener, String appDir) {
        this.listener = listener;
        try {
            if (endpoint == null) {
                Endpoint ep = new Endpoint();
                // The library is created, initialised, given a transport and only then started.
                // The field is set only after every step succeeds, so a failure leaves it null and
                // a later call starts over.
                ep.libCreate();
                ep.libInit(new EpConfig());
                TransportConfig transportConfig = new TransportConfig();
                // Port 0 lets the system pick a free UDP port.
                transportConfig.setPort(0);
                ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
                ep.libStart();
                endpoint = ep;
            }
            AppBootstrap bootstrap = AppBootstrap.getInstance();
            AccountConfig config = bootstrap.getAccountConfig();
            // The account is built only when a login config is waiting and none is held; an
            // existing account gets new settings through AppBootstrap.register instead.
            if (config != null && bootstrap.getAccount() == null) {
                SipAccount account = new SipAccount();
                // Creating the account hands it to the library; registration results then arrive
                // in onRegState.
                account.create(config);
                bootstrap.setAccount(account);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(SipListener listener) {
        // Goes through initialize, so setting a listener can also start the library and build a
        // waiting account.
        initialize(listener, null);
    }

    /**
     * The account; it also handles its registration for AppBootstrap.getRegistrationHandler().
     */
    public class SipAccount extends Account {

        @Override
        public void onRegState(OnRegStateParam prm) {
            if (listener != null) {
                // The expiration is narrowed to int for the listener.
                listener.onRegistrationState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
            }
        }

        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            // A SipCall is made for every incoming call and passed to the listener's
            // onIncomingCall, which by default treats it as a call change.
            SipCall call = new SipCall(this, prm.getCallId());
            if (listener != null) {
                listener.onIncomingCall(call);
            }
        }

        public void register() {
            try {
                // Failures are printed only; the outcome otherwise arrives through onRegState.
                setRegistration(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends the registration and drops the account, so the next login builds a new one.
         */
        public void unregister() {
            try {
                setRegistration(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when setRegistration failed, so the account is always dropped from
            // AppBootstrap.
            AppBootstrap.getInstance().setAccount(null);
        }
    }
}
