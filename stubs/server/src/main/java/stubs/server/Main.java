// Stand-in for the app's servers on 127.0.0.1: the HTTP API, the push server, the device URLs and the SIP door station.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Control paths of the stand-in (not part of the real servers):
 * POST /_stub/ring?mac=M[&sip=S]    a door station rings: answers the push payload for the call, INVITEs after the app's REGISTER
 * POST /_stub/hangup?mac=M          the door station cancels (before the answer) or hangs up its latest call
 * GET  /_stub/sms?phone=P           the last SMS code sent to the phone
 * POST /_stub/end_session?phone=P&reason=R[&form=errorcode|success1|success2|http401]   the server ends that resident's sessions
 * GET  /_stub/log                   everything the stand-in printed
 */
public final class Main {

    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    public final int httpPort, sipPort;
    final Api api;
    final Sip sip;
    private final HttpServer http;

    private Main(int httpPort, int sipPort) throws Exception {
        System.setProperty("java.awt.headless", "true");
        api = Api.fromResource();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
        this.httpPort = http.getAddress().getPort();
        api.base = url();
        try { sip = new Sip(api, sipPort); } catch (Exception e) { http.stop(0); throw e; }
        this.sipPort = sip.port;
        api.sipPort = this.sipPort;
        http.start();
    }

    /** Starts the stand-in; port 0 takes a free one (read back from httpPort / sipPort). */
    public static Main start(int httpPort, int sipPort) throws Exception { return new Main(httpPort, sipPort); }

    public void stop() {
        http.stop(0);
        sip.stop();
    }

    /** The base address for Constants.SERVER and Constants.PUSH_SERVER. */
    public String url() { return "http://127.0.0.1:" + httpPort; }

    /** Everything the stand-in printed so far. */
    public static List<String> log() { synchronized (LOG) { return new ArrayList<>(LOG); } }

    static void log(String s) {
        LOG.add(s);
        System.out.println("[stand-in] " + s);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        int sipPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stub.sipPort", "0"));
        Main m = start(port, sipPort);
        System.out.println("API and push server: " + m.url() + "  (Constants.SERVER, Constants.PUSH_SERVER)");
        System.out.println("SIP registrar and door stations: udp 127.0.0.1:" + m.sipPort);
        System.out.println("Ring a device: curl -X POST '" + m.url() + "/_stub/ring?mac=00005E005310'"
                + "  (also /_stub/hangup?mac=, /_stub/sms?phone=, /_stub/end_session?phone=&reason=&form=, /_stub/log)");
    }

    // ---- HTTP

    private void serve(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body = new JSONObject();
            try { if (raw.length > 0) body = new JSONObject(new String(raw, StandardCharsets.UTF_8)); } catch (Exception ignored) { }
            if (path.startsWith("/_stub/")) control(ex, path, q);
            else if (path.startsWith("/intercom")) push(ex, q, body);
            else if (path.startsWith("/snapshot/")) snapshot(ex, api.deviceById(path.substring(10).replace(".jpg", "")));
            else if (path.startsWith("/open/")) open(ex, api.deviceById(path.substring(6)));
            else {
                Api.Reply r = api.handle(path, body, cookie(ex));
                if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", Api.COOKIE + "=" + r.cookie + "; Path=/");
                send(ex, r.status, "application/json", r.body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("HTTP " + ex.getRequestURI() + " failed: " + e);
            try { send(ex, 500, "text/plain", new byte[0]); } catch (Exception ignored) { }
        }
    }

    /** The push server: event 130 is its clock (UTC), event 150 a push confirmation. */
    private void push(HttpExchange ex, Map<String, String> q, JSONObject body) throws Exception {
        String reply = "{}";
        if ("130".equals(q.get("event"))) reply = new JSONObject().put("dateTime", Api.utcNow()).toString();
        else if ("150".equals(q.get("event"))) log("push " + body.optString("id") + " confirmed (service " + body.optInt("serviceCode") + ")");
        else { send(ex, 400, "text/plain", new byte[0]); return; }
        send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void snapshot(HttpExchange ex, JSONObject device) throws Exception {
        if (device == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((device.getString("deviceId").hashCode() % 360) / 360f, 0.35f, 0.55f)));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString(device.getString("deviceName"), 30, 170);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString(Api.utcNow() + " UTC", 30, 215);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private void open(HttpExchange ex, JSONObject device) throws Exception {
        if (device == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        log("door of " + device.getString("deviceName") + " opened (openDoorUrl)");
        api.addJournal(device.getString("deviceId"), "23");
        send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private void control(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        Object out;
        switch (path) {
            case "/_stub/ring": {
                JSONObject ring = api.ring(q.getOrDefault("mac", ""), q.get("sip"));
                if (ring == null) { send(ex, 404, "text/plain", "unknown device or no apartment to call".getBytes(StandardCharsets.UTF_8)); return; }
                sip.ring(ring.getString("sipUser"), ring.getJSONObject("push").getString("mac"), ring.getString("deviceId"), ring.getString("deviceName"));
                out = ring.getJSONObject("push");
                break;
            }
            case "/_stub/hangup":
                out = new JSONObject().put("done", sip.hangup(q.getOrDefault("mac", "")));
                break;
            case "/_stub/sms":
                out = new JSONObject().put("code", api.lastCode(q.getOrDefault("phone", "")) == null ? JSONObject.NULL : api.lastCode(q.get("phone")));
                break;
            case "/_stub/end_session": {
                String id = api.userIdByPhone(q.getOrDefault("phone", ""));
                out = new JSONObject().put("done", id != null && api.closeSessions(id, q.getOrDefault("form", "errorcode"), q.getOrDefault("reason", "1")));
                break;
            }
            case "/_stub/log":
                out = new JSONArray(log());
                break;
            default:
                send(ex, 404, "text/plain", new byte[0]);
                return;
        }
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(Api.COOKIE)) return kv[1];
            }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
