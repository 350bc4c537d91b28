/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private int id = -1;

    public Call(Account acc) {
        this(acc, -1);
    }

    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
    }

    public void answer(CallOpParam prm) throws Exception {
    }

    public void hangup(CallOpParam prm) throws Exception {
    }

    public void setHold(CallOpParam prm) throws Exception {
    }

    public void reinvite(CallOpParam prm) throws Exception {
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo();
    }

    public boolean isActive() {
        return false;
    }

    public int getId() {
        return id;
    }

    public Media getMedia(long idx) {
        return null;
    }

    public void delete() {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
