/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class Endpoint {
    private static Endpoint instance;
    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() throws Exception {
        if (instance == null) {
            throw new Exception("Endpoint not created");
        }
        return instance;
    }

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig cfg) throws Exception {
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        return 0;
    }

    public void libStart() throws Exception {
    }

    public void libDestroy() throws Exception {
    }

    public void libRegisterThread(String name) throws Exception {
    }

    public boolean libIsThreadRegistered() {
        return true;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void delete() {
    }
}
