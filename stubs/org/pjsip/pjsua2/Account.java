/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class Account {
    private AccountConfig config;
    private int id = -1;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        create(cfg, false);
    }

    public void create(AccountConfig cfg, boolean makeDefault) throws Exception {
        config = cfg;
    }

    public void modify(AccountConfig cfg) throws Exception {
        config = cfg;
    }

    public void setRegistration(boolean renew) throws Exception {
    }

    public boolean isValid() {
        return config != null;
    }

    public int getId() {
        return id;
    }

    public AccountInfo getInfo() throws Exception {
        return new AccountInfo();
    }

    public void delete() {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
