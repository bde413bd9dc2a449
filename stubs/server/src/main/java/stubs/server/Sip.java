// Stand-in for the intercom's SIP side: a registrar with digest auth and door stations that call, take DTMF and send RTP audio.
package stubs.server;

import android.javax.sip.*;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.*;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Sip implements SipListener {

    static final String REALM = "ktotam";
    static final long RING_VALID_MS = 60_000;

    /** One ring of a door station: waiting for the resident's REGISTER, then an INVITE dialog. */
    static final class Ring {
        final String user, mac, deviceId, deviceName;
        final long at = System.currentTimeMillis();
        ClientTransaction invite;
        Dialog dialog;
        DatagramSocket audio, video;
        InetSocketAddress remote;
        int dtmfPayload = 101;
        long lastEvent = -1;
        volatile boolean up, ended;
        ScheduledFuture<?> rtp;
        Ring(String user, String mac, String deviceId, String deviceName) { this.user = user; this.mac = mac; this.deviceId = deviceId; this.deviceName = deviceName; }
    }

    final int port;
    private final Api api;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory af;
    private final HeaderFactory hf;
    private final MessageFactory mf;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, SipURI> contacts = new ConcurrentHashMap<>();          // SIP user -> registered contact
    private final Map<String, List<Ring>> waiting = new ConcurrentHashMap<>();       // SIP user -> rings waiting for a REGISTER
    private final Map<String, Ring> calls = new ConcurrentHashMap<>();               // Call-ID -> ring
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> { Thread t = new Thread(r, "stub-sip"); t.setDaemon(true); return t; });
    private final byte[] tone = new byte[160];

    Sip(Api api, int port) throws Exception {
        this.api = api;
        if (port == 0) try (DatagramSocket s = new DatagramSocket(0, loopback)) { port = s.getLocalPort(); }
        this.port = port;
        SipFactory f = SipFactory.getInstance();
        f.setPathName("android.gov.nist");
        Properties p = new Properties();
        p.setProperty("android.javax.sip.STACK_NAME", "stub-door-station-" + port);
        stack = f.createSipStack(p);
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        stack.start();
        // 20 ms of a quiet 400 Hz tone in PCMU: exactly eight periods, so one buffer repeats seamlessly.
        for (int i = 0; i < tone.length; i++) tone[i] = ulaw((int) (3000 * Math.sin(2 * Math.PI * 400 * i / 8000.0)));
    }

    void stop() {
        for (Ring r : calls.values()) end(r, null);
        timer.shutdownNow();
        try { stack.deleteSipProvider(provider); } catch (Exception ignored) { }
        stack.stop();
    }

    /** The door station rings the SIP user: the INVITE goes out once that user registers (the app registers on the push). */
    void ring(String user, String mac, String deviceId, String deviceName) {
        waiting.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(new Ring(user, mac, deviceId, deviceName));
        Main.log("door station " + deviceName + " rings SIP user " + user + " (INVITE after its REGISTER)");
    }

    /** The door station gives up (CANCEL before the answer) or hangs up (BYE) its latest call. */
    boolean hangup(String mac) {
        for (List<Ring> l : waiting.values()) if (l.removeIf(r -> r.mac.equalsIgnoreCase(mac))) { Main.log("ring of " + mac + " withdrawn"); return true; }
        Ring last = null;
        for (Ring r : calls.values()) if (r.mac.equalsIgnoreCase(mac) && !r.ended && (last == null || r.at > last.at)) last = r;
        if (last == null) return false;
        try {
            if (last.up) {
                ClientTransaction ct = provider.getNewClientTransaction(last.dialog.createRequest(Request.BYE));
                last.dialog.sendRequest(ct);
                end(last, "door station hung up");
            } else {
                provider.getNewClientTransaction(last.invite.createCancel()).sendRequest();
                Main.log("door station " + last.deviceName + " cancels its call");
            }
            return true;
        } catch (Exception e) {
            Main.log("hang-up failed: " + e);
            return false;
        }
    }

    // ---- requests from the app

    @Override
    public void processRequest(RequestEvent e) {
        Request rq = e.getRequest();
        String m = rq.getMethod();
        if (m.equals(Request.ACK)) return;
        Ring call = calls.get(((CallIdHeader) rq.getHeader(CallIdHeader.NAME)).getCallId());
        try {
            switch (m) {
                case Request.REGISTER: register(e, rq); return;
                case Request.BYE: respond(e, 200); if (call != null) end(call, "the app hung up"); return;
                case Request.INFO: respond(e, 200); if (call != null) infoDtmf(call, rq); return;
                case Request.CANCEL: case Request.OPTIONS: respond(e, 200); return;
                default: respond(e, 405);
            }
        } catch (Exception ex) {
            Main.log("SIP " + m + " failed: " + ex);
        }
    }

    private void register(RequestEvent e, Request rq) throws Exception {
        String user = ((SipURI) ((ToHeader) rq.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        String password = api.sipPassword(user);
        if (password == null) { respond(e, 403); return; }
        AuthorizationHeader auth = (AuthorizationHeader) rq.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !digestOk(auth, user, password, rq.getMethod())) {
            if (auth != null) Main.log("SIP user " + user + " refused: wrong credentials");
            Response r = mf.createResponse(401, rq);
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            nonces.add(nonce);
            w.setRealm(REALM);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            r.addHeader(w);
            send(e, r);
            return;
        }
        ContactHeader contact = (ContactHeader) rq.getHeader(ContactHeader.NAME);
        ExpiresHeader exp = rq.getExpires();
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : exp != null ? exp.getExpires() : 3600;
        Response ok = mf.createResponse(200, rq);
        if (contact == null || contact.isWildCard() || expires == 0) {
            contacts.remove(user);
            Main.log("SIP user " + user + " unregistered");
            send(e, ok);
            return;
        }
        // The app's binding is kept until the app unregisters. A SIP registrar drops a contact
        // once its expiry time passes, but this stub never times it out, so the expires value is
        // only echoed back in the 200 response.
        contacts.put(user, (SipURI) contact.getAddress().getURI());
        contact.setExpires(expires);
        ok.addHeader(contact);
        ok.addHeader(hf.createExpiresHeader(expires));
        send(e, ok);
        Main.log("SIP user " + user + " registered at " + contact.getAddress().getURI());
        List<Ring> rings = waiting.remove(user);
        if (rings != null) for (Ring r : rings)
            if (System.currentTimeMillis() - r.at < RING_VALID_MS) timer.schedule(() -> invite(r), 300, TimeUnit.MILLISECONDS);
    }

    private boolean digestOk(AuthorizationHeader a, String user, String password, String method) throws Exception {
        if (!user.equals(a.getUsername()) || !nonces.contains(a.getNonce()) || a.getURI() == null || a.getResponse() == null) return false;
        String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(method + ":" + a.getURI());
        String qop = a.getQop();
        String expected = qop == null ? md5(ha1 + ":" + a.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + a.getNonce() + ":" + a.getParameter("nc") + ":" + a.getCNonce() + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(a.getResponse());
    }

    private void infoDtmf(Ring r, Request rq) {
        String body = rq.getRawContent() == null ? "" : new String(rq.getRawContent(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(body);
        String digit = m.find() ? m.group(1) : body.trim();
        if (!digit.isEmpty()) door(r, digit);
    }

    private void door(Ring r, String digit) {
        Main.log("door " + digit + " opened (" + r.deviceName + ", DTMF)");
        api.addJournal(r.deviceId, "23");
    }

    // ---- the door station's call

    private void invite(Ring r) {
        SipURI target = contacts.get(r.user);
        if (target == null || r.ended) return;
        try {
            r.audio = new DatagramSocket(0, loopback);
            r.video = new DatagramSocket(0, loopback);
            SipURI from = af.createSipURI(r.mac, "127.0.0.1");
            from.setPort(port);
            Address fromAddress = af.createAddress(from);
            fromAddress.setDisplayName(r.deviceName);
            Request inv = mf.createRequest(target, Request.INVITE, provider.getNewCallId(), hf.createCSeqHeader(1L, Request.INVITE),
                    hf.createFromHeader(fromAddress, Long.toHexString(random.nextLong())),
                    hf.createToHeader(af.createAddress(af.createSipURI(r.user, "127.0.0.1")), null),
                    new ArrayList<>(List.of(hf.createViaHeader("127.0.0.1", port, "udp", null))), hf.createMaxForwardsHeader(70));
            inv.addHeader(hf.createContactHeader(af.createAddress(from)));
            inv.setContent(sdp(r), hf.createContentTypeHeader("application", "sdp"));
            r.invite = provider.getNewClientTransaction(inv);
            r.dialog = r.invite.getDialog();
            calls.put(((CallIdHeader) inv.getHeader(CallIdHeader.NAME)).getCallId(), r);
            r.invite.sendRequest();
            Main.log("door station " + r.deviceName + " sends INVITE to " + target);
            Thread t = new Thread(() -> receive(r), "stub-rtp-in");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            Main.log("INVITE failed: " + e);
            end(r, null);
        }
    }

    private String sdp(Ring r) {
        return "v=0\r\no=door 1 1 IN IP4 127.0.0.1\r\ns=door station\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + r.audio.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\na=sendrecv\r\n"
                + "m=video " + r.video.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\na=sendrecv\r\n";
    }

    @Override
    public void processResponse(ResponseEvent e) {
        Response rs = e.getResponse();
        CSeqHeader cseq = (CSeqHeader) rs.getHeader(CSeqHeader.NAME);
        Ring r = calls.get(((CallIdHeader) rs.getHeader(CallIdHeader.NAME)).getCallId());
        if (r == null || !cseq.getMethod().equals(Request.INVITE) || rs.getStatusCode() < 200) return;
        try {
            if (rs.getStatusCode() >= 300) { end(r, "the app answered " + rs.getStatusCode() + " " + rs.getReasonPhrase()); return; }
            Dialog d = e.getDialog() != null ? e.getDialog() : r.dialog;
            d.sendAck(d.createAck(cseq.getSeqNumber()));
            if (r.up) return;
            r.dialog = d;
            if (r.ended) { d.sendRequest(provider.getNewClientTransaction(d.createRequest(Request.BYE))); return; }
            answered(r, rs.getRawContent() == null ? "" : new String(rs.getRawContent(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Main.log("answer handling failed: " + ex);
        }
    }

    private void answered(Ring r, String sdp) {
        Matcher c = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp), a = Pattern.compile("m=audio (\\d+)").matcher(sdp),
                ev = Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(sdp);
        if (ev.find()) r.dtmfPayload = Integer.parseInt(ev.group(1));
        r.up = true;
        Main.log("call from " + r.deviceName + " answered by SIP user " + r.user);
        if (!c.find() || !a.find()) { Main.log("the answer has no audio: no RTP sent"); return; }
        r.remote = new InetSocketAddress(c.group(1), Integer.parseInt(a.group(1)));
        int ssrc = random.nextInt();
        int[] seq = {random.nextInt(0xFFFF)};
        long[] ts = {0};
        r.rtp = timer.scheduleAtFixedRate(() -> {
            byte[] pkt = new byte[12 + tone.length];
            pkt[0] = (byte) 0x80;
            pkt[1] = 0; // PCMU
            pkt[2] = (byte) (seq[0] >> 8); pkt[3] = (byte) seq[0]; seq[0] = (seq[0] + 1) & 0xFFFF;
            for (int i = 0; i < 4; i++) { pkt[4 + i] = (byte) (ts[0] >> (24 - 8 * i)); pkt[8 + i] = (byte) (ssrc >> (24 - 8 * i)); }
            ts[0] += tone.length;
            System.arraycopy(tone, 0, pkt, 12, tone.length);
            try { r.audio.send(new DatagramPacket(pkt, pkt.length, r.remote)); } catch (Exception ignored) { }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    /** Reads the app's RTP on the audio port: RFC 2833 events open doors (one per event, on its end packets). */
    private void receive(Ring r) {
        byte[] buf = new byte[2048];
        while (!r.ended) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                r.audio.receive(p);
                if (p.getLength() < 16 || (buf[1] & 0x7F) != r.dtmfPayload || (buf[13] & 0x80) == 0) continue;
                long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
                if (ts == r.lastEvent) continue;
                r.lastEvent = ts;
                int event = buf[12] & 0xFF;
                door(r, event < 10 ? String.valueOf(event) : event == 10 ? "*" : event == 11 ? "#" : String.valueOf((char) ('A' + event - 12)));
            } catch (Exception e) {
                return;
            }
        }
    }

    private void end(Ring r, String why) {
        if (r.ended && why != null) return;
        r.ended = true;
        if (r.rtp != null) r.rtp.cancel(false);
        if (r.audio != null) r.audio.close();
        if (r.video != null) r.video.close();
        calls.values().remove(r);
        if (why != null) Main.log("call from " + r.deviceName + " ended: " + why);
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        if (e.isServerTransaction()) return;
        Ring r = calls.get(((CallIdHeader) e.getClientTransaction().getRequest().getHeader(CallIdHeader.NAME)).getCallId());
        if (r != null && !r.up) end(r, "no answer from the app");
    }

    @Override public void processIOException(IOExceptionEvent e) { }
    @Override public void processTransactionTerminated(TransactionTerminatedEvent e) { }
    @Override public void processDialogTerminated(DialogTerminatedEvent e) { }

    // ---- helpers

    private void respond(RequestEvent e, int code) throws Exception { send(e, mf.createResponse(code, e.getRequest())); }

    private void send(RequestEvent e, Response r) throws Exception {
        ServerTransaction st = e.getServerTransaction();
        try {
            if (st == null) st = provider.getNewServerTransaction(e.getRequest());
            st.sendResponse(r);
        } catch (TransactionAlreadyExistsException | TransactionUnavailableException ex) {
            provider.sendResponse(r);
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static byte ulaw(int s) {
        int sign = s < 0 ? 0x80 : 0;
        if (s < 0) s = -s;
        s = Math.min(s, 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F));
    }
}
