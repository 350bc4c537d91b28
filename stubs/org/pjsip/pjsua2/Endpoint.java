/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The library: one JAIN-SIP stack with a UDP listening point on 127.0.0.1. Its listener dispatches
 * every message by Call-ID to the Account (REGISTER) or Call (INVITE dialog) that owns it; new
 * INVITEs become incoming calls of an account. Callbacks run on JAIN-SIP's event thread.
 */
public class Endpoint implements SipListener {
    static Endpoint instance;
    private static int stacks;
    final String host = "127.0.0.1";
    int port;
    String userAgent = "pjsua2";
    SipStack stack;
    SipProvider provider;
    AddressFactory af;
    HeaderFactory hf;
    MessageFactory mf;
    AuthenticationHelper auth;
    Timer timer;
    final Map<String, Object> owners = new ConcurrentHashMap<String, Object>();
    final Map<Integer, Call> pending = new ConcurrentHashMap<Integer, Call>();
    final List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
    private int nextCallId;
    private final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
    private final AudDevManager audDevManager = new AudDevManager();

    /**
     * Each new Endpoint replaces the stored instance here, whereas pjsua2 throws when an Endpoint
     * already exists.
     */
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
        Properties props = new Properties();
        synchronized (Endpoint.class) {
            props.setProperty("javax.sip.STACK_NAME", "pjsua2-" + (++stacks) + "-" + System.nanoTime());
        }
        props.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
        props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        props.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // one worker, as pjsua's default: messages in arrival order
        // Made directly, not through SipFactory: under Robolectric javax.sip comes from the JVM's
        // class loader and gov.nist from the sandbox's, and SipFactory's instances would not be
        // the sandbox's SipStackExt.
        stack = new gov.nist.javax.sip.SipStackImpl(props);
        af = new gov.nist.javax.sip.address.AddressFactoryImpl();
        hf = new gov.nist.javax.sip.header.HeaderFactoryImpl();
        mf = new gov.nist.javax.sip.message.MessageFactoryImpl();
        auth = ((SipStackExt) stack).getAuthenticationHelper(new AccountManager() {
            @Override
            public UserCredentials getCredentials(ClientTransaction tx, String realm) {
                Object owner = owners.get(callId(tx.getRequest()));
                Account acc = owner instanceof Call ? ((Call) owner).account : (Account) owner;
                return acc == null ? null : acc.credentials(realm);
            }
        }, hf);
        timer = new Timer("pjsua2-timer", true);
        threads.add(Thread.currentThread());
    }

    /**
     * Only the user agent is read here; log levels, echo tail length and max calls are stored but
     * never applied, whereas pjsua2 applies them.
     */
    public void libInit(EpConfig cfg) throws Exception {
        userAgent = cfg.getUaConfig().getUserAgent();
    }

    /** A UDP listening point on the given port; port 0 takes a free one. */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        port = (int) cfg.getPort();
        if (port == 0) {
            DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(host));
            port = probe.getLocalPort();
            probe.close();
        }
        ListeningPoint lp = stack.createListeningPoint(host, port, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        return 0;
    }

    public void libStart() throws Exception {
        stack.start();
    }

    public void libDestroy() throws Exception {
        if (timer != null) {
            timer.cancel();
        }
        if (stack != null) {
            stack.stop();
        }
        owners.clear();
        pending.clear();
        accounts.clear();
    }

    public void libRegisterThread(String name) throws Exception {
        threads.add(Thread.currentThread());
    }

    public boolean libIsThreadRegistered() {
        return threads.contains(Thread.currentThread());
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void delete() {
        try {
            libDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    synchronized int newCallId() {
        return nextCallId++;
    }

    static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /** Minimal SDP: one PCMU audio stream in the given direction (sendrecv, sendonly...). */
    String sdp(int callId, String direction) {
        // Offers only PCMU, whereas pjsua offers every enabled codec.
        return "v=0\r\no=- " + (callId + 1) + " " + System.currentTimeMillis() + " IN IP4 " + host + "\r\ns=pjsua2\r\nc=IN IP4 "
                + host + "\r\nt=0 0\r\nm=audio " + (port + 2 + 2 * callId) + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n";
    }

    /** Answers a 401/407 once (a request that already carried credentials is not retried); null if not answered. */
    ClientTransaction challenge(Response r, ClientTransaction ct) {
        int code = r.getStatusCode();
        Request request = ct.getRequest();
        if (code != 401 && code != 407 || request.getHeader(AuthorizationHeader.NAME) != null
                || request.getHeader(ProxyAuthorizationHeader.NAME) != null) {
            return null;
        }
        try {
            ClientTransaction retry = auth.handleChallenge(r, ct, provider, 5);
            Dialog dialog = ct.getDialog();
            if (dialog != null && dialog.getState() == DialogState.CONFIRMED) {
                dialog.sendRequest(retry);
            } else {
                retry.sendRequest();
            }
            return retry;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void processRequest(RequestEvent e) {
        Request req = e.getRequest();
        String method = req.getMethod();
        Object owner = owners.get(callId(req));
        try {
            if (method.equals(Request.ACK)) {
                if (owner instanceof Call) {
                    ((Call) owner).onAck();
                }
                return;
            }
            ServerTransaction st = e.getServerTransaction();
            if (st == null) {
                st = provider.getNewServerTransaction(req);
            }
            if (owner instanceof Call) {
                ((Call) owner).onRequest(st, req);
            } else if (method.equals(Request.INVITE) && !accounts.isEmpty()) {
                String user = ((SipURI) req.getRequestURI()).getUser();
                Account acc = accounts.get(0);
                for (Account a : accounts) {
                    if (user != null && user.equals(a.user())) {
                        acc = a;
                    }
                }
                Call call = new Call(acc);
                call.incoming(st);
                OnIncomingCallParam prm = new OnIncomingCallParam();
                prm.callId = call.getId();
                acc.onIncomingCall(prm);
            } else {
                st.sendResponse(mf.createResponse(method.equals(Request.OPTIONS) ? Response.OK
                        : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, req));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent e) {
        ClientTransaction ct = e.getClientTransaction();
        if (ct == null) {
            return; // a retransmitted 2xx: the stack repeats the ACK
        }
        Object owner = owners.get(callId(e.getResponse()));
        try {
            if (owner instanceof Account) {
                ((Account) owner).onResponse(ct, e.getResponse());
            } else if (owner instanceof Call) {
                ((Call) owner).onResponse(ct, e.getResponse());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        if (e.isServerTransaction()) {
            return;
        }
        ClientTransaction ct = e.getClientTransaction();
        Object owner = owners.get(callId(ct.getRequest()));
        if (owner instanceof Account) {
            ((Account) owner).onTimeout();
        } else if (owner instanceof Call) {
            ((Call) owner).onTimeout(ct);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }
}
