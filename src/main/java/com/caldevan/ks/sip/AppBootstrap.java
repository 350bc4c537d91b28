package com.caldevan.ks.sip;

import com.caldevan.ks.model.CallLogEntry;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;

/**
 * The app's SIP state, one instance made in App_Sip_On.onCreate: the SipManager, the account and
 * its config, the registration state ("REGD", "UNREGD", ...) and the current call's details.
 */
public class AppBootstrap {

    private static AppBootstrap instance;
    private SipManager sipManager = new SipManager();
    private SipManager.SipAccount account;
    private AccountConfig accountConfig;
    private AccountInfo accountInfo;
    private String status = "";
    private String statusText;
    private CallLogEntry callLog;
    private CallInfo callInfo;
    private boolean loggedIn;
    private boolean registered;
    private boolean inCall;
    private boolean callEnded;
    private boolean active;
    private boolean stopped;

    public AppBootstrap() {
        instance = this;
    }

    public static AppBootstrap getInstance() {
        return instance;
    }

    public SipManager getSipManager() {
        return sipManager;
    }

    public boolean isInitialized() {
        return SipManager.endpoint != null;
    }

    public Account getAccount() {
        return account;
    }

    void setAccount(SipManager.SipAccount account) {
        this.account = account;
    }

    /**
     * The account, which registers and unregisters itself; null until one is made.
     */
    public SipManager.SipAccount getRegistrationHandler() {
        return account;
    }

    public Account getRegisteredAccount() {
        return status.equals("REGD") ? account : null;
    }

    public AccountConfig getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(AccountConfig accountConfig) {
        this.accountConfig = accountConfig;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public String getRegistrationState() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public CallLogEntry getCallLog() {
        return callLog;
    }

    public void setCallLog(CallLogEntry callLog) {
        this.callLog = callLog;
    }

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo = callInfo;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void markCallEnded(boolean callEnded) {
        this.callEnded = callEnded;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
