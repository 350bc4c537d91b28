/*
 * Stand-in for the operator's servers, which can't be had here; used by the tests and the start
 * program, not part of the app. On 127.0.0.1 only, from the operators and users of
 * stubs/operator-data.txt and the key pair in stubs/stub-server.p12 (signed by res/raw/ca):
 * - an HTTPS web service: <baseUrl>cliu?custdet=<base64 JSON with opcode, platform, appname>
 *   answers the JSON ks.model.AuthResponse reads, every value base64-encoded;
 *   <balanceUrl><username> (the ballink it hands out) answers the user's balance;
 * - a SIP switch over JAIN-SIP (UDP): registrar with MD5 digest, a callee for any dialled number,
 *   refusal of calls from users with balance 0, and incoming calls to registered users.
 * In-process: OperatorServers.start(httpsPort, sipPort) (0 = a free port). As a process: main,
 * args [httpsPort] [sipPort] [answerDelayMs], stdin lines "call <from-number> <to-user>",
 * "hangup", "quit" (or end of input).
 */
package com.caldevan.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class OperatorServers implements SipListener {

    /** Reason phrase of the 403 for a caller whose balance is 0 (the text ks.Call_activity checks). */
    public static final String CALL_LIMIT = "Call Limit Exceeded, Please contact your Provider.";
    private static final String DATA = "stubs/operator-data.txt";
    private static final String KEYSTORE = "stubs/stub-server.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String HOST = "127.0.0.1";
    private static final String REALM = "caldevan";
    private static final AtomicInteger STACKS = new AtomicInteger();

    /** Retrofit base URL of the web service (for the caldevan.baseUrl system property). */
    public final String baseUrl;
    /** The ballink handed out: the balance URL, to which the username is appended. */
    public final String balanceUrl;
    /** UDP port of the SIP switch on 127.0.0.1. */
    public final int sipPort;
    /** Time between 180 Ringing and 200 OK when a dialled number answers. */
    public volatile long answerDelayMs = 1000;

    private final Map<String, Map<String, String>> operators = new HashMap<String, Map<String, String>>();
    private final Map<String, String[]> users = new HashMap<String, String[]>();   // {password, balance}
    private final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>();
    private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, StubCall> calls = new ConcurrentHashMap<String, StubCall>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer;
    private final HttpsServer https;
    private final SipStack stack;
    private final SipProvider provider;
    private final HeaderFactory headers;
    private final AddressFactory addresses;
    private final MessageFactory messages;
    private final ContactHeader contact;

    private static class Binding {
        Address contact;
        long until;
    }

    private static class StubCall {
        String id;
        String tag;
        Request invite;                 // an INVITE the switch answers ...
        ServerTransaction inviteSt;
        ScheduledFuture<?> answer;
        ClientTransaction inviteCt;     // ... or one it placed
        Dialog dialog;
        boolean answered;
        int sdpVersion;
        long sessionId;
    }

    public static OperatorServers start(int httpsPort, int sipPort) {
        try {
            return new OperatorServers(httpsPort, sipPort);
        } catch (Exception e) {
            throw new IllegalStateException("operator servers did not start", e);
        }
    }

    private OperatorServers(int httpsPort, int sipPort) throws Exception {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+", 4);
            if (fields[0].equals("operator") && fields.length >= 3) {
                if (!operators.containsKey(fields[1])) {
                    operators.put(fields[1], new LinkedHashMap<String, String>());
                }
                operators.get(fields[1]).put(fields[2], fields.length > 3 ? fields[3] : "");
            } else if (fields[0].equals("user") && fields.length == 4) {
                users.put(fields[1], new String[] {fields[2], fields[3]});
            }
        }
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "operator-switch-timer");
                t.setDaemon(true);
                return t;
            }
        });

        // The SIP switch. JAIN-SIP refuses port 0: take a free one first.
        if (sipPort == 0) {
            DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(HOST));
            sipPort = probe.getLocalPort();
            probe.close();
        }
        this.sipPort = sipPort;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", "operator-switch-" + STACKS.incrementAndGet());
        props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        props.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // requests handled in arrival order
        stack = factory.createSipStack(props);
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        messages = factory.createMessageFactory();
        ListeningPoint lp = stack.createListeningPoint(HOST, sipPort, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        SipURI self = addresses.createSipURI("switch", HOST);
        self.setPort(sipPort);
        contact = headers.createContactHeader(addresses.createAddress(self));
        stack.start();

        // The web service
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEYSTORE);
        try {
            keys.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables initialise with the first engine, and can't through Conscrypt, which
        // Robolectric puts first among the providers: that first engine is made without it.
        Provider first = Security.getProviders()[0];
        if (first.getName().equals("Conscrypt")) {
            Security.removeProvider(first.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            if (first.getName().equals("Conscrypt")) {
                Security.insertProviderAt(first, 1);
            }
        }
        https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/webservices/cliu", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body;
                try {
                    body = customerDetails(query(ex, "custdet"));
                } catch (RuntimeException e) {
                    log("cliu: bad request " + ex.getRequestURI() + ": " + e);
                    reply(ex, 400, "text/plain", "");
                    return;
                }
                reply(ex, 200, "application/json", body);
            }
        });
        https.createContext("/webservices/balance/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String user = ex.getRequestURI().getPath().substring("/webservices/balance/".length());
                String[] account = users.get(user);
                log("balance " + user + " -> " + (account == null ? "unknown user" : account[1]));
                // A JSON number is plain text, and what the app's Gson converter reads as a String.
                reply(ex, account == null ? 404 : 200, "text/plain", account == null ? "" : account[1]);
            }
        });
        https.start();
        String root = "https://" + HOST + ":" + https.getAddress().getPort() + "/webservices/";
        baseUrl = root;
        balanceUrl = root + "balance/";
    }

    public void stop() {
        https.stop(0);
        timer.shutdownNow();
        stack.stop();
    }

    // ------------------------------------------------------------- web service

    private String customerDetails(String custdet) {
        String json = new String(Base64.getMimeDecoder().decode(custdet), StandardCharsets.UTF_8);
        JsonObject request = new Gson().fromJson(json, JsonObject.class);
        String opcode = request.get("opcode").getAsString();
        Map<String, String> op = operators.get(opcode);
        log("cliu opcode=" + opcode + " platform=" + request.get("platform") + " appname=" + request.get("appname")
                + " -> " + (op == null ? "Invalid operator" : "Authenticated"));
        JsonObject answer = new JsonObject();
        if (op == null) {
            answer.addProperty("status", base64("Invalid operator"));
            return answer.toString();
        }
        answer.addProperty("status", base64("Authenticated"));
        for (Map.Entry<String, String> e : op.entrySet()) {
            answer.addProperty(e.getKey(), base64(e.getValue()));
        }
        answer.addProperty("switchip", base64(HOST));
        answer.addProperty("switch_port", base64("" + sipPort));
        answer.addProperty("bridge_ip", base64(HOST));
        answer.addProperty("bridge_port", base64("" + sipPort));
        answer.addProperty("ballink", base64(balanceUrl));
        return answer.toString();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                int i = param.indexOf('=');
                if (i > 0 && param.substring(0, i).equals(name)) {
                    return URLDecoder.decode(param.substring(i + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ------------------------------------------------------------- SIP switch

    /**
     * Calls a registered user from the given number: INVITE to the contact it registered.
     * False when the user has no current registration.
     */
    public boolean placeCall(String fromNumber, String toUser) {
        Binding b = bindings.get(toUser);
        if (b == null || b.until < System.currentTimeMillis()) {
            return false;
        }
        try {
            StubCall c = newCall();
            SipURI fromUri = addresses.createSipURI(fromNumber, HOST);
            fromUri.setPort(sipPort);
            FromHeader from = headers.createFromHeader(addresses.createAddress(fromUri), c.tag);
            ToHeader to = headers.createToHeader(addresses.createAddress(addresses.createSipURI(toUser, HOST)), null);
            CallIdHeader callId = provider.getNewCallId();
            c.id = callId.getCallId();
            Request invite = messages.createRequest((URI) b.contact.getURI().clone(), Request.INVITE, callId,
                    headers.createCSeqHeader(1L, Request.INVITE), from, to,
                    Collections.singletonList(headers.createViaHeader(HOST, sipPort, ListeningPoint.UDP, null)),
                    headers.createMaxForwardsHeader(70), sdpType(), sdp(c, null).getBytes(StandardCharsets.UTF_8));
            invite.addHeader(contact);
            c.inviteCt = provider.getNewClientTransaction(invite);
            calls.put(c.id, c);
            log("INVITE " + fromNumber + " -> " + toUser + " at " + b.contact);
            c.inviteCt.sendRequest();
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("could not place the call", e);
        }
    }

    /**
     * The other side hangs up every call: BYE once answered; before that the switch's callee
     * declines (603) and a call the switch placed is cancelled.
     */
    public void hangupAll() {
        for (StubCall c : calls.values()) {
            synchronized (c) {
                calls.remove(c.id);
                try {
                    if (c.answered) {
                        c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
                    } else if (c.inviteSt != null) {
                        c.answer.cancel(false);
                        c.inviteSt.sendResponse(response(c, Response.DECLINE, c.invite));
                    } else {
                        provider.getNewClientTransaction(c.inviteCt.createCancel()).sendRequest();
                    }
                    log("hangup " + c.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void processRequest(RequestEvent ev) {
        Request req = ev.getRequest();
        String method = req.getMethod();
        if (method.equals(Request.ACK)) {
            return;
        }
        try {
            ServerTransaction st = ev.getServerTransaction();
            if (st == null) {
                st = provider.getNewServerTransaction(req);
            }
            if (method.equals(Request.REGISTER)) {
                register(req, st);
            } else if (method.equals(Request.INVITE)) {
                invite(req, st);
            } else if (method.equals(Request.CANCEL)) {
                cancel(req, st);
            } else if (method.equals(Request.BYE)) {
                StubCall c = calls.remove(callId(req));
                log("BYE " + callId(req) + (c == null ? " (no such call)" : ""));
                st.sendResponse(messages.createResponse(c == null ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.OK, req));
            } else {
                st.sendResponse(messages.createResponse(Response.METHOD_NOT_ALLOWED, req));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(Request req, ServerTransaction st) throws Exception {
        String user = ((SipURI) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
            nonces.add(nonce);
            WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(REALM);
            challenge.setNonce(nonce);
            challenge.setAlgorithm("MD5");
            Response r = messages.createResponse(Response.UNAUTHORIZED, req);
            r.addHeader(challenge);
            st.sendResponse(r);
            return;
        }
        String[] account = users.get(auth.getUsername());
        if (account == null || !auth.getUsername().equals(user) || !digestMatches(auth, req.getMethod(), account[0])) {
            log("REGISTER " + user + " -> 403");
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, req));
            return;
        }
        ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader e = req.getExpires();
        int expires = c != null && c.getExpires() >= 0 ? c.getExpires() : e != null ? e.getExpires() : 3600;
        Response ok = messages.createResponse(Response.OK, req);
        if (c != null && expires == 0) {
            bindings.remove(user);
        } else if (c != null) {
            Binding b = new Binding();
            b.contact = c.getAddress();
            b.until = System.currentTimeMillis() + expires * 1000L;
            bindings.put(user, b);
        }
        Binding b = bindings.get(user);
        if (b != null) {
            ContactHeader bound = headers.createContactHeader(b.contact);
            bound.setExpires(expires);
            ok.addHeader(bound);
            ok.addHeader(headers.createExpiresHeader(expires));
        }
        log("REGISTER " + user + " -> 200 " + (b == null ? "unregistered" : b.contact + " for " + expires + "s"));
        st.sendResponse(ok);
    }

    private static boolean digestMatches(AuthorizationHeader auth, String method, String password) throws Exception {
        String ha1 = md5(auth.getUsername() + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + auth.getParameter("uri"));
        String qop = auth.getQop();
        String expected = qop == null
                ? md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + auth.getNonce() + ":" + auth.getParameter("nc") + ":" + auth.getCNonce() + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void invite(Request req, ServerTransaction st) throws Exception {
        StubCall c = calls.get(callId(req));
        if (c != null && ((ToHeader) req.getHeader(ToHeader.NAME)).getTag() != null) {
            // re-INVITE (hold/unhold): answer with the mirrored direction
            Response ok = messages.createResponse(Response.OK, req);
            ok.addHeader(contact);
            String answer = sdp(c, req.getRawContent());
            ok.setContent(answer, sdpType());
            log("re-INVITE " + c.id + " -> " + answer.substring(answer.lastIndexOf("a=")).trim());
            st.sendResponse(ok);
            return;
        }
        String caller = ((SipURI) ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
        String[] account = users.get(caller);
        final StubCall call = newCall();
        call.id = callId(req);
        call.invite = req;
        call.inviteSt = st;
        if (account == null || new BigDecimal(account[1]).signum() <= 0) {
            Response r = response(call, Response.FORBIDDEN, req);
            if (account != null) {
                r.setReasonPhrase(CALL_LIMIT);
            }
            log("INVITE from " + caller + " -> 403 " + r.getReasonPhrase());
            st.sendResponse(r);
            return;
        }
        log("INVITE " + caller + " -> " + req.getRequestURI());
        synchronized (call) {
            calls.put(call.id, call);
            st.sendResponse(messages.createResponse(Response.TRYING, req));
            st.sendResponse(response(call, Response.RINGING, req));
            call.answer = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    answer(call);
                }
            }, answerDelayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void answer(StubCall c) {
        synchronized (c) {
            if (calls.get(c.id) != c) {
                return;
            }
            try {
                Response ok = response(c, Response.OK, c.invite);
                ok.addHeader(contact);
                ok.setContent(sdp(c, c.invite.getRawContent()), sdpType());
                c.inviteSt.sendResponse(ok);
                c.dialog = c.inviteSt.getDialog();
                c.answered = true;
                log("answered " + c.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cancel(Request req, ServerTransaction st) throws Exception {
        StubCall c = calls.get(callId(req));
        boolean pending = false;
        if (c != null && c.inviteSt != null) {
            synchronized (c) {
                pending = !c.answered && calls.remove(c.id) != null;
                if (pending) {
                    c.answer.cancel(false);
                }
            }
        }
        st.sendResponse(messages.createResponse(pending ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, req));
        if (pending) {
            c.inviteSt.sendResponse(response(c, Response.REQUEST_TERMINATED, c.invite));
            log("CANCEL " + c.id);
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        Response r = ev.getResponse();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        StubCall c = calls.get(callId(r));
        if (c == null || !cseq.getMethod().equals(Request.INVITE) || r.getStatusCode() < 200) {
            return;
        }
        try {
            if (r.getStatusCode() < 300) {
                Dialog d = ev.getDialog();
                d.sendAck(d.createAck(cseq.getSeqNumber()));
                c.dialog = d;
                c.answered = true;
                log("answered by the user " + c.id);
            } else {
                calls.remove(c.id);
                log("refused by the user " + r.getStatusCode() + " " + c.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent ev) {
        if (ev.getClientTransaction() != null) {
            calls.remove(callId(ev.getClientTransaction().getRequest()));
        }
    }

    @Override
    public void processIOException(IOExceptionEvent ev) {
        log("I/O error towards " + ev.getHost() + ":" + ev.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) {
        calls.remove(ev.getDialog().getCallId().getCallId());
    }

    private StubCall newCall() {
        StubCall c = new StubCall();
        c.tag = Integer.toHexString(random.nextInt());
        c.sessionId = random.nextInt(Integer.MAX_VALUE);
        return c;
    }

    private Response response(StubCall c, int status, Request req) throws Exception {
        Response r = messages.createResponse(status, req);
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
        return r;
    }

    private ContentTypeHeader sdpType() throws Exception {
        return headers.createContentTypeHeader("application", "sdp");
    }

    /**
     * An SDP answer to the offer (sendonly -> recvonly, recvonly -> sendonly, inactive and
     * sendrecv kept; the offer's first audio format), or an offer (sendrecv, PCMU) when there is
     * none. No RTP is sent.
     */
    private static String sdp(StubCall c, byte[] offer) {
        String[] lines = offer == null ? new String[0] : new String(offer, StandardCharsets.UTF_8).split("\r?\n");
        String dir = "sendrecv";
        String format = "0";
        String rtpmap = "a=rtpmap:0 PCMU/8000";
        for (String l : lines) {
            if (l.equals("a=sendonly")) {
                dir = "recvonly";
            } else if (l.equals("a=recvonly")) {
                dir = "sendonly";
            } else if (l.equals("a=inactive")) {
                dir = "inactive";
            } else if (l.startsWith("m=audio ") && l.split(" ").length > 3) {
                format = l.split(" ")[3];
                rtpmap = null;
            } else if (rtpmap == null && l.startsWith("a=rtpmap:" + format + " ")) {
                rtpmap = l;
            }
        }
        c.sdpVersion++;
        return "v=0\r\no=switch " + c.sessionId + " " + c.sdpVersion + " IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
                + "\r\nt=0 0\r\nm=audio " + (40000 + c.sessionId % 10000 * 2) + " RTP/AVP " + format + "\r\n"
                + (rtpmap == null ? "" : rtpmap + "\r\n") + "a=" + dir + "\r\n";
    }

    private static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static void log(String s) {
        System.out.println("[operator-servers] " + s);
    }

    public static void main(String[] args) throws Exception {
        OperatorServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        if (args.length > 2) {
            servers.answerDelayMs = Long.parseLong(args[2]);
        }
        System.out.println("base URL    " + servers.baseUrl);
        System.out.println("balance URL " + servers.balanceUrl);
        System.out.println("SIP switch  " + HOST + ":" + servers.sipPort + " (UDP)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("call") && words.length == 3) {
                System.out.println(servers.placeCall(words[1], words[2]) ? "calling " + words[2] : words[2] + " is not registered");
            } else if (words[0].equals("hangup")) {
                servers.hangupAll();
            } else if (words[0].length() > 0) {
                System.out.println("commands: call <from-number> <to-user>, hangup, quit");
            }
        }
        servers.stop();
        System.exit(0);
    }
}
