/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.Collections;
import java.util.ListIterator;
import java.util.Random;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP account: REGISTER (digest-answered once, refreshed before expiry), unregister with Expires 0,
 * onRegState with the registrar's code, reason and expiry, and onIncomingCall for calls to it.
 */
public class Account {
    private static final Random RANDOM = new Random();
    private static int accounts;
    AccountConfig config;
    private int id = -1;
    private boolean valid;
    private CallIdHeader callId;
    private long cseq;
    private TimerTask refresh;
    private volatile boolean pending;
    private final AccountInfo info = new AccountInfo();

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        create(cfg, false);
    }

    public void create(AccountConfig cfg, boolean makeDefault) throws Exception {
        // makeDefault is ignored here, while pjsua2 makes the new account its default account.
        Endpoint ep = Endpoint.instance();
        config = cfg;
        synchronized (Account.class) {
            id = accounts++;
        }
        callId = ep.provider.getNewCallId();
        ep.owners.put(callId.getCallId(), this);
        ep.accounts.add(this);
        valid = true;
        if (config.getRegConfig().getRegistrarUri().length() > 0) {
            setRegistration(true);
        }
    }

    public void modify(AccountConfig cfg) throws Exception {
        config = cfg;
        if (config.getRegConfig().getRegistrarUri().length() > 0) {
            setRegistration(true);
        }
    }

    /** true: REGISTER with the configured timeout; false: unregister (Expires 0). */
    public synchronized void setRegistration(boolean renew) throws Exception {
        Endpoint ep = Endpoint.instance();
        if (pending) {
            throw new Exception("busy: a registration request is pending");
        }
        if (refresh != null) {
            refresh.cancel();
        }
        URI registrar = ep.af.createURI(config.getRegConfig().getRegistrarUri());
        Request r = request(Request.REGISTER, registrar, ep.af.createAddress(config.getIdUri()), callId, ++cseq);
        r.addHeader(ep.hf.createExpiresHeader(renew ? (int) config.getRegConfig().getTimeoutSec() : 0));
        ep.provider.getNewClientTransaction(r).sendRequest();
        pending = true;
    }

    public boolean isValid() {
        return valid;
    }

    public int getId() {
        return id;
    }

    public AccountInfo getInfo() throws Exception {
        // The same AccountInfo comes back on every call, and later registration answers change it
        // in place, whereas pjsua2 returns a new snapshot each time.
        info.uri = config.getIdUri();
        return info;
    }

    /** Unregisters when registered and no registration request is under way; no callback comes after this. */
    public void delete() {
        if (!valid) {
            return;
        }
        valid = false;
        try {
            Endpoint.instance().accounts.remove(this);
            if (info.regIsActive && !pending) {
                setRegistration(false);
            } else if (refresh != null) {
                refresh.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    String user() throws Exception {
        return ((SipURI) Endpoint.instance.af.createAddress(config.getIdUri()).getURI()).getUser();
    }

    ContactHeader contact() throws Exception {
        Endpoint ep = Endpoint.instance;
        SipURI contact = ep.af.createSipURI(user(), ep.host);
        contact.setPort(ep.port);
        return ep.hf.createContactHeader(ep.af.createAddress(contact));
    }

    /** An out-of-dialog request from this account, routed through its first proxy when one is set. */
    Request request(String method, URI ruri, Address to, CallIdHeader cid, long seq) throws Exception {
        Endpoint ep = Endpoint.instance;
        Address from = ep.af.createAddress(config.getIdUri());
        Request r = ep.mf.createRequest(ruri, method, cid, ep.hf.createCSeqHeader(seq, method),
                ep.hf.createFromHeader(from, Long.toHexString(RANDOM.nextLong())), ep.hf.createToHeader(to, null),
                Collections.singletonList(ep.hf.createViaHeader(ep.host, ep.port, "udp", null)), ep.hf.createMaxForwardsHeader(70));
        r.addHeader(contact());
        r.addHeader(ep.hf.createUserAgentHeader(Collections.singletonList(ep.userAgent)));
        StringVector proxies = config.getSipConfig().getProxies();
        if (proxies.size() > 0) {
            SipURI proxy = (SipURI) ep.af.createURI(proxies.get(0));
            proxy.setLrParam();
            r.addHeader(ep.hf.createRouteHeader(ep.af.createAddress(proxy)));
        }
        return r;
    }

    UserCredentials credentials(String realm) {
        AuthCredInfoVector creds = config.getSipConfig().getAuthCreds();
        for (int i = 0; i < creds.size(); i++) {
            final AuthCredInfo cred = creds.get(i);
            // A credential with a null realm matches any challenge, and the last credential is
            // taken when none matches; pjsip answers only with a credential whose realm is the
            // challenge's realm or "*".
            if (cred.getRealm() == null || cred.getRealm().equals("*") || cred.getRealm().equals(realm) || i == creds.size() - 1) {
                return new UserCredentials() {
                    public String getUserName() {
                        return cred.getUsername();
                    }

                    public String getPassword() {
                        return cred.getData();
                    }

                    public String getSipDomain() {
                        return realm;
                    }
                };
            }
        }
        return null;
    }

    void onResponse(ClientTransaction ct, Response r) throws Exception {
        Endpoint ep = Endpoint.instance;
        cseq = Math.max(cseq, ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber());
        if (r.getStatusCode() < 200 || ep.challenge(r, ct) != null) {
            return;
        }
        long expires = 0;
        if (r.getStatusCode() / 100 == 2) {
            expires = ((ExpiresHeader) ct.getRequest().getHeader(ExpiresHeader.NAME)).getExpires();
            ExpiresHeader eh = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
            if (eh != null && expires > 0) {
                expires = eh.getExpires();
            }
            // the registrar's own figure for our binding wins
            String mine = ep.host + ":" + ep.port;
            ListIterator<?> it = r.getHeaders(ContactHeader.NAME);
            while (it.hasNext() && expires > 0) {
                ContactHeader c = (ContactHeader) it.next();
                if (c.getExpires() >= 0 && c.getAddress().getURI().toString().contains(mine)) {
                    expires = c.getExpires();
                }
            }
        }
        report(r.getStatusCode(), r.getReasonPhrase(), expires, 0);
    }

    void onTimeout() {
        report(Response.REQUEST_TIMEOUT, "Request Timeout", 0, 70009); // 70009: PJ_ETIMEDOUT
    }

    /** The final answer to the pending registration request. */
    private void report(int code, String reason, long expires, int status) {
        pending = false;
        info.regStatus = pjsip_status_code.swigToEnum(code);
        info.regStatusText = reason;
        info.regExpiresSec = expires;
        info.regIsActive = code / 100 == 2 && expires > 0;
        if (info.regIsActive && valid) {
            refresh = new TimerTask() {
                @Override
                public void run() {
                    try {
                        setRegistration(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Endpoint.instance.timer.schedule(refresh, 1000 * (expires > 10 ? expires - 5 : Math.max(1, expires / 2)));
        }
        if (!valid) {
            return;
        }
        OnRegStateParam prm = new OnRegStateParam();
        prm.code = info.regStatus;
        prm.reason = reason;
        prm.expiration = expires;
        prm.status = status;
        onRegState(prm);
    }
}
