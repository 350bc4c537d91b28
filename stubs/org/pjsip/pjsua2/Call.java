/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderAddress;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

/**
 * One call, an INVITE dialog of JAIN-SIP: outgoing (makeCall) or incoming (taken over by
 * Call(acc, callId) from the call Endpoint made for the INVITE). Media is a stand-in: its status
 * comes from the SDP directions (our a=sendonly: LOCAL_HOLD, theirs: REMOTE_HOLD, else ACTIVE).
 */
public class Call {
    final Account account;
    private int id;
    private volatile pjsip_inv_state state = PJSIP_INV_STATE_NULL;
    private volatile pjsip_status_code lastCode;
    private volatile String lastReason = "";
    private ClientTransaction inviteTx;
    private ServerTransaction inviteSt;
    private Dialog dialog;
    private long start, connect, end;
    private boolean cancelled;
    private volatile pjsua_call_media_status mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    private final AudioMedia audio = new AudioMedia();

    public Call(Account acc) {
        this(acc, -1);
    }

    /** With the id of an incoming call (onIncomingCall), this object takes that call over. */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        Endpoint ep = Endpoint.instance;
        Call incoming = ep == null ? null : ep.pending.remove(callId);
        if (incoming != null) {
            state = incoming.state;
            lastCode = incoming.lastCode;
            lastReason = incoming.lastReason;
            inviteSt = incoming.inviteSt;
            dialog = incoming.dialog;
            start = incoming.start;
            end = incoming.end;
            ep.owners.put(Endpoint.callId(inviteSt.getRequest()), this);
        }
    }

    void incoming(ServerTransaction st) {
        Endpoint ep = Endpoint.instance;
        id = ep.newCallId();
        inviteSt = st;
        dialog = st.getDialog();
        state = PJSIP_INV_STATE_INCOMING;
        start = System.currentTimeMillis();
        ep.pending.put(id, this);
        ep.owners.put(Endpoint.callId(st.getRequest()), this);
    }

    /** INVITE to dstUri, through the account's proxy when it has one. */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        // prm is ignored here, so the INVITE always offers sendrecv with no extra headers, while
        // pjsua2 applies the options and headers that CallOpParam carries.
        Endpoint ep = Endpoint.instance();
        id = ep.newCallId();
        Address to = ep.af.createAddress(dstUri);
        CallIdHeader cid = ep.provider.getNewCallId();
        Request r = account.request(Request.INVITE, to.getURI(), to, cid, 1);
        r.setContent(ep.sdp(id, "sendrecv"), ep.hf.createContentTypeHeader("application", "sdp"));
        inviteTx = ep.provider.getNewClientTransaction(r);
        dialog = inviteTx.getDialog();
        ep.owners.put(cid.getCallId(), this);
        start = System.currentTimeMillis();
        // CALLING is reported before the INVITE leaves, so it comes before any state its responses bring
        setState(PJSIP_INV_STATE_CALLING);
        inviteTx.sendRequest();
    }

    /** 1xx rings (EARLY), 2xx answers with SDP (CONNECTING, CONFIRMED on the ACK), 3xx-6xx rejects. */
    public void answer(CallOpParam prm) throws Exception {
        // Only the status code is read from prm; pjsua2 also sends its reason phrase and extra
        // headers.
        Endpoint ep = Endpoint.instance();
        int code = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
        if (inviteSt == null || state != PJSIP_INV_STATE_INCOMING && state != PJSIP_INV_STATE_EARLY) {
            throw new Exception("no incoming call to answer");
        }
        if (code >= 300) {
            hangup(prm);
            return;
        }
        Response r = response(code);
        r.addHeader(account.contact());
        if (code >= 200) {
            r.setContent(ep.sdp(id, answerTo(body(inviteSt.getRequest()))), ep.hf.createContentTypeHeader("application", "sdp"));
            status(r, inviteSt.getRequest());
            connect = System.currentTimeMillis();
        }
        inviteSt.sendResponse(r);
        lastCode = pjsip_status_code.swigToEnum(code);
        lastReason = r.getReasonPhrase();
        setState(code < 200 ? PJSIP_INV_STATE_EARLY : PJSIP_INV_STATE_CONNECTING);
    }

    /** Unanswered incoming: the given status (603 by default); outgoing before answer: CANCEL; else BYE. */
    public void hangup(CallOpParam prm) throws Exception {
        Endpoint ep = Endpoint.instance();
        if (!isActive()) {
            return;
        }
        if (inviteSt != null && (state == PJSIP_INV_STATE_INCOMING || state == PJSIP_INV_STATE_EARLY)) {
            int code = prm.getStatusCode() == null || prm.getStatusCode().swigValue() < 300 ? 603 : prm.getStatusCode().swigValue();
            Response r = response(code);
            inviteSt.sendResponse(r);
            finish(code, r.getReasonPhrase());
        } else if (inviteTx != null && (state == PJSIP_INV_STATE_CALLING || state == PJSIP_INV_STATE_EARLY)) {
            cancelled = true;
            ep.provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
        } else {
            bye();
        }
    }

    /** re-INVITE with a=sendonly. */
    public void setHold(CallOpParam prm) throws Exception {
        offer("sendonly");
    }

    /** re-INVITE: a=sendrecv with the PJSUA_CALL_UNHOLD flag, else the current direction. */
    public void reinvite(CallOpParam prm) throws Exception {
        boolean unhold = (prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
        offer(unhold || mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD ? "sendrecv" : "sendonly");
    }

    public CallInfo getInfo() throws Exception {
        CallInfo ci = new CallInfo();
        ci.id = id;
        ci.state = state;
        ci.lastStatusCode = lastCode;
        ci.lastReason = lastReason;
        Request invite = inviteTx != null ? inviteTx.getRequest() : inviteSt != null ? inviteSt.getRequest() : null;
        if (invite != null) {
            boolean out = inviteTx != null;
            Address local = ((HeaderAddress) invite.getHeader(out ? FromHeader.NAME : ToHeader.NAME)).getAddress();
            Address remote = ((HeaderAddress) invite.getHeader(out ? ToHeader.NAME : FromHeader.NAME)).getAddress();
            if (dialog != null && dialog.getRemoteParty() != null) {
                local = dialog.getLocalParty();
                remote = dialog.getRemoteParty();
            }
            ci.localUri = local.toString();
            ci.remoteUri = remote.toString();
            ci.callIdString = Endpoint.callId(invite);
            if (dialog != null && dialog.getRemoteTarget() != null) {
                ci.remoteContact = dialog.getRemoteTarget().toString();
            }
        }
        long now = end > 0 ? end : System.currentTimeMillis();
        ci.connectDuration = new TimeVal(connect > 0 ? now - connect : 0);
        ci.totalDuration = new TimeVal(start > 0 ? now - start : 0);
        ci.media.items.add(new CallMediaInfo(0, pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        return ci;
    }

    public boolean isActive() {
        return state != PJSIP_INV_STATE_NULL && state != PJSIP_INV_STATE_DISCONNECTED;
    }

    public int getId() {
        return id;
    }

    /** Index 0 is the call's audio stand-in. */
    public Media getMedia(long idx) {
        // Index 0 always gives this same unconnected port, even before media starts or after
        // hangup, while pjsua2 returns null for media that is not active.
        return idx == 0 ? audio : null;
    }

    /** Hangs up an active call first. */
    public void delete() {
        try {
            hangup(new CallOpParam());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    void onResponse(ClientTransaction ct, Response r) throws Exception {
        Endpoint ep = Endpoint.instance;
        ClientTransaction retry = ep.challenge(r, ct);
        if (retry != null) {
            if (ct == inviteTx) {
                inviteTx = retry;
                dialog = retry.getDialog();
            }
            return;
        }
        int code = r.getStatusCode();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        if (method.equals(Request.BYE) && code >= 200) {
            finish(code, r.getReasonPhrase());
        } else if (method.equals(Request.INVITE) && ct != inviteTx) {
            if (code / 100 == 2) {
                ack(ct, r);
                status(ct.getRequest(), r);
                onCallMediaState(new OnCallMediaStateParam());
            }
        } else if (method.equals(Request.INVITE) && state != PJSIP_INV_STATE_DISCONNECTED) {
            lastCode = pjsip_status_code.swigToEnum(code);
            lastReason = r.getReasonPhrase();
            if (code < 200) {
                if (code != 100) { // 100 Trying changes no state
                    setState(PJSIP_INV_STATE_EARLY);
                }
            } else if (code >= 300) {
                finish(code, r.getReasonPhrase());
            } else {
                dialog = ct.getDialog();
                ack(ct, r);
                if (cancelled) {
                    bye();
                    return;
                }
                connect = System.currentTimeMillis();
                setState(PJSIP_INV_STATE_CONNECTING);
                status(ct.getRequest(), r);
                onCallMediaState(new OnCallMediaStateParam());
                setState(PJSIP_INV_STATE_CONFIRMED);
            }
        }
    }

    void onRequest(ServerTransaction st, Request req) throws Exception {
        Endpoint ep = Endpoint.instance;
        String method = req.getMethod();
        Response r = ep.mf.createResponse(Response.OK, req);
        if (method.equals(Request.INVITE)) {
            r.addHeader(account.contact());
            r.setContent(ep.sdp(id, answerTo(body(req))), ep.hf.createContentTypeHeader("application", "sdp"));
        }
        st.sendResponse(r);
        if (method.equals(Request.CANCEL) && inviteSt != null && (state == PJSIP_INV_STATE_INCOMING || state == PJSIP_INV_STATE_EARLY)) {
            inviteSt.sendResponse(response(Response.REQUEST_TERMINATED));
            finish(Response.REQUEST_TERMINATED, "Request Terminated");
        } else if (method.equals(Request.BYE)) {
            finish(Response.OK, "Normal call clearing");
        } else if (method.equals(Request.INVITE)) {
            status(r, req);
            onCallMediaState(new OnCallMediaStateParam());
        }
    }

    /** The ACK to our 2xx: media from the SDP exchanged, then CONFIRMED. */
    void onAck() {
        if (state == PJSIP_INV_STATE_CONNECTING) {
            onCallMediaState(new OnCallMediaStateParam());
            setState(PJSIP_INV_STATE_CONFIRMED);
        }
    }

    void onTimeout(ClientTransaction ct) {
        if (ct == inviteTx && state != PJSIP_INV_STATE_CONFIRMED || ct.getRequest().getMethod().equals(Request.BYE)) {
            finish(Response.REQUEST_TIMEOUT, "Request Timeout");
        }
    }

    private void setState(pjsip_inv_state s) {
        state = s;
        onCallState(new OnCallStateParam());
    }

    private void finish(int code, String reason) {
        if (state == PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        lastCode = pjsip_status_code.swigToEnum(code);
        lastReason = reason;
        end = System.currentTimeMillis();
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        Request invite = inviteTx != null ? inviteTx.getRequest() : inviteSt.getRequest();
        Endpoint.instance.owners.remove(Endpoint.callId(invite));
        setState(PJSIP_INV_STATE_DISCONNECTED);
    }

    private Response response(int code) throws Exception {
        Response r = Endpoint.instance.mf.createResponse(code, inviteSt.getRequest());
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(inviteSt.hashCode()));
        return r;
    }

    private void ack(ClientTransaction ct, Response r) throws Exception {
        Dialog d = ct.getDialog();
        d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
    }

    private void bye() throws Exception {
        dialog.sendRequest(Endpoint.instance.provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    private void offer(String direction) throws Exception {
        Endpoint ep = Endpoint.instance();
        if (state != PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("call not confirmed");
        }
        Request r = dialog.createRequest(Request.INVITE);
        if (r.getHeader(ContactHeader.NAME) == null) {
            r.addHeader(account.contact());
        }
        r.setContent(ep.sdp(id, direction), ep.hf.createContentTypeHeader("application", "sdp"));
        dialog.sendRequest(ep.provider.getNewClientTransaction(r));
    }

    /** Media status from our SDP and theirs. */
    private void status(Message ours, Message theirs) {
        String ourSdp = body(ours);
        String theirSdp = body(theirs);
        mediaStatus = ourSdp.contains("a=sendonly") ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
                : theirSdp.contains("a=sendonly") || theirSdp.contains("a=inactive") ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD
                : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    }

    private static String answerTo(String offer) {
        return offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=inactive") ? "inactive" : "sendrecv";
    }

    private static String body(Message m) {
        byte[] content = m.getRawContent();
        return content == null ? "" : new String(content);
    }
}
