// Stand-in for the intercom's HTTP API (Constants.SERVER): residents, apartments and devices in memory, seeded from seed.json.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

final class Api {

    /** An answer with success 0: errorcode and errordata. */
    static final class Fail extends RuntimeException {
        final String code;
        final JSONObject data;
        Fail(String code) { this(code, new JSONObject()); }
        Fail(String code, JSONObject data) { super(code); this.code = code; this.data = data; }
    }

    /** A whole HTTP answer that is not the usual envelope (a closed session answered as 401 or success 2). */
    static final class Raw extends RuntimeException {
        final int status;
        final String body;
        Raw(int status, String body) { super(body); this.status = status; this.body = body; }
    }

    static final class Reply {
        int status = 200;
        String body = "";
        String cookie;
        final JSONObject extra = new JSONObject();
    }

    static final String COOKIE = "sessionid";
    static final long CODE_WINDOW = 10 * 60 * 1000L;
    static final int CODES_PER_WINDOW = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new LinkedHashMap<>(), apartments = new LinkedHashMap<>(),
            devices = new LinkedHashMap<>(), sipAccounts = new LinkedHashMap<>();
    private final JSONArray journal;
    private final int maxTenants;
    private final Map<String, String> sessions = new HashMap<>();          // cookie -> user id
    private final Map<String, String[]> closed = new HashMap<>();          // cookie -> {form, close_session_reason}
    private final Map<String, String> codes = new HashMap<>();             // phone -> SMS code
    private final Map<String, List<Long>> codeTimes = new HashMap<>();     // phone -> when codes were sent
    private final Map<String, JSONObject> pending = new HashMap<>();       // phone -> registration waiting for its code
    private int nextId = 1000, nextPush = 1;
    String base = "http://127.0.0.1";
    int sipPort;

    Api(JSONObject seed) {
        for (Object o : items(seed.getJSONArray("users"))) users.put(((JSONObject) o).getString("user_id"), (JSONObject) o);
        for (Object o : items(seed.getJSONArray("apartments"))) apartments.put(((JSONObject) o).getString("apartment_id"), (JSONObject) o);
        for (Object o : items(seed.getJSONArray("devices"))) devices.put(((JSONObject) o).getString("deviceId"), (JSONObject) o);
        for (Object o : items(seed.getJSONArray("sip_accounts"))) sipAccounts.put(((JSONObject) o).getString("sip_address"), (JSONObject) o);
        journal = seed.getJSONArray("journal");
        maxTenants = seed.optInt("max_tenants", 3);
        // A resident marked active_session is already logged in on some other phone.
        for (JSONObject u : users.values()) if (u.optBoolean("active_session")) sessions.put(newToken(), u.getString("user_id"));
    }

    static Api fromResource() throws Exception {
        try (var in = Api.class.getResourceAsStream("/seed.json")) {
            return new Api(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    synchronized Reply handle(String path, JSONObject body, String cookie) {
        Reply r = new Reply();
        try {
            Object data = route(path, body, cookie, r);
            JSONObject out = new JSONObject().put("success", 1).put("data", data);
            for (Iterator<String> k = r.extra.keys(); k.hasNext(); ) { String key = k.next(); out.put(key, r.extra.get(key)); }
            r.body = out.toString();
        } catch (Fail f) {
            r.body = new JSONObject().put("success", 0).put("errorcode", f.code).put("errordata", f.data).toString();
        } catch (Raw raw) {
            r.status = raw.status;
            r.body = raw.body;
        }
        return r;
    }

    private Object route(String path, JSONObject b, String cookie, Reply r) {
        switch (path) {
            case "/users/resident/login/": {
                String phone = b.optString("phone");
                if (userByPhone(phone) == null && !pending.containsKey(phone)) throw new Fail("UserForThisPhoneNotFound");
                sendCode(phone);
                return null;
            }
            case "/users/resident/confirm_enter/":
                if (!b.optString("code").equals(codes.get(b.optString("phone"))) && (userByPhone(b.optString("phone")) != null || pending.containsKey(b.optString("phone"))))
                    throw new Fail("InvalidEnterConfirmationCode");
                return enter(b, r);
            case "/users/resident/login_permitted/": {
                String phone = b.optString("phone");
                // Only countries whose numbers are not confirmed by SMS may log in without a code.
                if (!phone.startsWith("+77") && !phone.startsWith("+55")) throw new Fail("InvalidEnterConfirmationCode");
                return enter(b, r);
            }
            case "/users/resident/is_login/": {
                if (closed.containsKey(cookie)) me(cookie);
                JSONObject u = users.get(sessions.get(cookie));
                return u == null ? new JSONObject().put("is_login", false) : new JSONObject().put("is_login", true).put("profile", profile(u));
            }
            case "/users/resident/logout/":
                // Push tokens are only written to the log here, so no push service is told to stop
                // sending to them, and nothing in this class keeps them.
                Main.log("push tokens " + b.optJSONArray("token") + " unsubscribed");
                sessions.remove(cookie);
                closed.remove(cookie);
                return null;
            case "/users/resident/registration/":
            case "/users/resident/registration_tenant/": {
                String phone = b.optString("phone");
                names(b);
                if (userByPhone(phone) != null) throw new Fail("AccountWithSuchPhoneNumberAlreadyExists");
                boolean owner = path.endsWith("/registration/");
                JSONObject a = find(apartments.values(), owner ? "activation_password" : "invite_key", b.optString("activationPassword"));
                if (a == null) throw new Fail("InvalidAppartmentActivationPassword");
                if (owner && !a.optString("owner").isEmpty()) throw new Fail("AppartmentActivationPasswordAlreadyActivated");
                if (!owner) roomForTenant(a);
                pending.put(phone, new JSONObject(b.toString()).put("apartment_id", a.getString("apartment_id")).put("owner", owner));
                sendCode(phone);
                return null;
            }
            case "/users/resident/get_sip_account/": {
                JSONObject me = me(cookie);
                String sip = b.optString("sip_address").replaceFirst("^sip:", "").replaceFirst("@.*$", "");
                if (sip.isEmpty()) throw new Fail("IncorrectSipAddress");
                JSONObject acc = sipAccounts.get(sip);
                if (acc == null || memberApartments(me).stream().noneMatch(a -> sip.equals(a.optString("sip_address")))) throw new Fail("SipAccountNotFound");
                // The SIP host is always loopback and the port is whatever was set in sipPort, so
                // the app registers with a SIP endpoint on this machine rather than a remote one.
                return new JSONObject().put("sip_host", "127.0.0.1").put("sip_port", sipPort)
                        .put("sip_username", acc.getString("sip_username")).put("sip_password", acc.getString("sip_password"));
            }
            case "/users/resident/destroy_account/": {
                String id = me(cookie).getString("user_id");
                for (JSONObject a : apartments.values()) leave(a, id);
                users.remove(id);
                closeSessions(id, "errorcode", "2");
                Main.log("account " + id + " destroyed");
                return null;
            }
            case "/building/resident/deactivate_apartment": {
                String id = me(cookie).getString("user_id");
                JSONObject a = apartments.get(b.optString("apartment_id"));
                if (a == null || !leave(a, id)) throw new Fail("AppartmentNotFound");
                return null;
            }
            case "/building/resident/accept_invitation/": {
                JSONObject me = me(cookie);
                JSONObject a = find(apartments.values(), "invite_key", b.optString("activationPassword"));
                if (a == null) throw new Fail("InvalidAppartmentActivationPassword");
                addTenant(a, me);
                return null;
            }
            case "/building/resident/activate_apartment/": {
                String id = me(cookie).getString("user_id");
                JSONObject a = find(apartments.values(), "activation_password", b.optString("activationPassword"));
                if (a == null) throw new Fail("InvalidAppartmentActivationPassword");
                if (id.equals(a.optString("owner"))) throw new Fail("ResidentTheOwnerApartment");
                if (!a.optString("owner").isEmpty()) throw new Fail("AppartmentActivationPasswordAlreadyActivated");
                leave(a, id);
                a.put("owner", id);
                return null;
            }
            case "/building/resident/activate_tenant/": {
                JSONObject a = owned(me(cookie), b.optString("apartment_id"));
                JSONObject t = userByPhone(b.optString("phone"));
                if (t == null) throw new Fail("UserForThisPhoneNotFound");
                addTenant(a, t);
                return null;
            }
            case "/building/resident/registration_tenant/": {
                JSONObject a = owned(me(cookie), b.optString("apartment_id"));
                names(b);
                if (userByPhone(b.optString("phone")) != null) throw new Fail("AccountWithSuchPhoneNumberAlreadyExists");
                roomForTenant(a);
                addTenant(a, newUser(b.optString("phone"), b));
                return null;
            }
            case "/building/resident/get_apartment_activation_password/": {
                JSONObject a = owned(me(cookie), b.optString("apartment_id"));
                if (a.optString("invite_key").isEmpty()) a.put("invite_key", "INV-" + a.getString("apartment_id") + "-" + newToken().substring(0, 6).toUpperCase());
                return a.getString("invite_key");
            }
            case "/building/resident/get_apartment_tenant_list/": {
                JSONObject a = owned(me(cookie), b.optString("apartment_id"));
                JSONArray tenants = new JSONArray(), monitors = new JSONArray();
                for (Object t : items(a.getJSONArray("tenants"))) {
                    JSONObject u = users.get(t.toString());
                    if (u != null) tenants.put(new JSONObject().put("user_id", t.toString()).put("lastname", u.optString("lastname"))
                            .put("firstname", u.optString("firstname")).put("patronymic", u.optString("patronymic")));
                }
                for (Object m : items(a.getJSONArray("sip_monitors")))
                    monitors.put(new JSONObject().put("mac", ((JSONObject) m).getString("mac")).put("apartment_id", a.getString("apartment_id")));
                r.extra.put("user_devices", new JSONObject().put("sip_monitors", monitors));
                return tenants;
            }
            case "/building/resident/get_apartment_list/": {
                String id = me(cookie).getString("user_id");
                JSONArray list = new JSONArray();
                for (JSONObject a : memberApartmentsOf(id))
                    list.put(new JSONObject().put("apartment_id", a.getString("apartment_id")).put("is_admin", id.equals(a.optString("owner")) ? 1 : 0)
                            .put("street_name", a.optString("street_name")).put("building_number", a.optString("building_number"))
                            .put("apartment_number", a.optString("apartment_number")));
                return list;
            }
            case "/building/resident/deactivate_tenant/": {
                JSONObject a = owned(me(cookie), b.optString("apartment_id"));
                if (!remove(a.getJSONArray("tenants"), b.optString("user_id"))) throw new Fail("UserIsNotResident");
                return null;
            }
            case "/access/resident/generate_code_rfid_registration/": {
                JSONObject me = me(cookie);
                if (me.optInt("add_rfid_mobile") != 1) throw new Fail("ResidentIsNotAllowedToAddRfidKeysByMobile");
                if (me.optJSONArray("rfid_keys") != null && me.getJSONArray("rfid_keys").length() > 0 && b.optBoolean("strict", true)) throw new Fail("ResidentHasRegisteredKeys");
                // The keys the resident had are replaced by the one registered with this code.
                me.put("rfid_keys", new JSONArray());
                String code = String.format("%06d", random.nextInt(1_000_000));
                me.put("rfid_code", code);
                Main.log("RFID registration code for " + me.getString("phone") + ": " + code);
                return code;
            }
            case "/devices/resident/sip-monitor/": {
                JSONObject a = owned(me(cookie), b.optString("apartmentId"));
                String mac = b.optString("mac").replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
                if (mac.isEmpty()) throw new Fail("IncorrectMac");
                for (JSONObject x : apartments.values()) if (findMonitor(x, mac) >= 0) throw new Fail("SipMonitorIsAlreadyRegistered");
                a.getJSONArray("sip_monitors").put(new JSONObject().put("mac", mac).put("model", b.optString("model")).put("httpPort", b.optInt("httpPort"))
                        .put("deviceLogin", b.optString("deviceLogin")).put("devicePassword", b.optString("devicePassword")));
                return null;
            }
            case "/devices/resident/get_device/": {
                String id = me(cookie).getString("user_id");
                for (JSONObject d : devicesOf(id).values())
                    if (b.has("deviceId") ? d.getString("deviceId").equals(b.optString("deviceId")) : sameMac(d.getString("deviceMac"), b.optString("deviceMac")))
                        return d;
                throw new Fail("ResidentDoesNotHaveAssociatedDevice");
            }
            case "/devices/resident/get_device_list/":
                return new JSONArray(devicesOf(me(cookie).getString("user_id")).values());
            case "/devices/resident/logs/": {
                Map<String, JSONObject> mine = devicesOf(me(cookie).getString("user_id"));
                JSONArray out = new JSONArray();
                for (int i = journal.length() - 1; i >= 0; i--) {
                    JSONObject e = journal.getJSONObject(i);
                    JSONObject d = mine.get(e.getString("deviceId"));
                    if (d != null) out.put(new JSONObject().put("timetag", e.getString("timetag"))
                            .put("deviceEventType", e.getString("deviceEventType")).put("deviceName", d.getString("deviceName")));
                }
                return out;
            }
            default:
                if (path.startsWith("/devices/resident/sip-monitor/")) {
                    String mac = path.substring("/devices/resident/sip-monitor/".length());
                    String id = me(cookie).getString("user_id");
                    for (JSONObject a : memberApartmentsOf(id)) {
                        int i = findMonitor(a, mac);
                        if (i >= 0 && id.equals(a.optString("owner"))) {
                            a.getJSONArray("sip_monitors").remove(i);
                            return null;
                        }
                    }
                    throw new Fail("SipMonitorNotFound");
                }
                throw new Raw(404, "");
        }
    }

    // ---- log-in

    private JSONObject enter(JSONObject b, Reply r) {
        String phone = b.optString("phone");
        JSONObject u = userByPhone(phone), reg = pending.get(phone);
        if (u == null && reg == null) throw new Fail("UserForThisPhoneNotFound");
        if (reg != null) {
            JSONObject a = apartments.get(reg.getString("apartment_id"));
            if (reg.getBoolean("owner")) {
                // Someone else activated the apartment since: only a non-strict log-in takes it over.
                if (!a.optString("owner").isEmpty() && b.optBoolean("strict", true)) throw new Fail("AppartmentBindResident");
                u = newUser(phone, reg);
                a.put("owner", u.getString("user_id"));
            } else {
                roomForTenant(a);
                u = newUser(phone, reg);
                addTenant(a, u);
            }
            pending.remove(phone);
        }
        String id = u.getString("user_id");
        if (b.optBoolean("strict_sessions", true) && sessions.containsValue(id)) throw new Fail("ThereAreActivitySessionsForThisUser", profile(u));
        closeSessions(id, "errorcode", "1");
        codes.remove(phone);
        r.cookie = newToken();
        sessions.put(r.cookie, id);
        Main.log("resident " + phone + " logged in");
        // Push tokens are only logged, not subscribed anywhere, and this class never stores them.
        Main.log("push tokens " + b.optJSONArray("token") + " subscribed for " + id);
        return profile(u);
    }

    private void sendCode(String phone) {
        long now = System.currentTimeMillis();
        List<Long> times = codeTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> t < now - CODE_WINDOW);
        if (times.size() >= CODES_PER_WINDOW)
            throw new Fail("TimeoutLimitSendEnterConfirmationCode", new JSONObject().put("lefttime", (times.get(0) + CODE_WINDOW - now) / 1000 + 1));
        times.add(now);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        // No SMS is actually sent. The code only goes to the log and stays in codes until the next
        // successful log-in, so a test reads it back through lastCode, which matches the phone by
        // its digits alone.
        Main.log("SMS to " + phone + ": " + code + " is your log-in code");
    }

    /** The resident of this session; a closed or unknown session answers the way the session was ended. */
    private JSONObject me(String cookie) {
        String[] c = closed.get(cookie);
        if (c != null) switch (c[0]) {
            case "http401": throw new Raw(401, "");
            case "success2": throw new Raw(200, "{\"success\":2}");
            case "success1": throw new Raw(200, new JSONObject().put("success", 1).put("data", new JSONObject().put("close_session_reason", c[1])).toString());
            default: throw new Fail("Unauthorized", new JSONObject().put("close_session_reason", c[1]));
        }
        JSONObject u = users.get(sessions.get(cookie));
        if (u == null) throw new Fail("Unauthorized", new JSONObject().put("close_session_reason", 0));
        return u;
    }

    /** Ends every session of the resident; later requests with them are answered in the given form with the given reason. */
    synchronized boolean closeSessions(String userId, String form, String reason) {
        boolean any = false;
        for (Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (!e.getValue().equals(userId)) continue;
            closed.put(e.getKey(), new String[]{form, reason});
            it.remove();
            any = true;
        }
        return any;
    }

    synchronized String userIdByPhone(String phone) {
        JSONObject u = userByPhone(phone);
        return u == null ? null : u.getString("user_id");
    }

    synchronized String lastCode(String phone) {
        for (Map.Entry<String, String> e : codes.entrySet()) if (digits(e.getKey()).equals(digits(phone))) return e.getValue();
        return null;
    }

    // ---- residents and apartments

    private JSONObject userByPhone(String phone) {
        for (JSONObject u : users.values()) if (digits(u.getString("phone")).equals(digits(phone)) && !digits(phone).isEmpty()) return u;
        return null;
    }

    private JSONObject newUser(String phone, JSONObject b) {
        String id = String.valueOf(nextId++);
        JSONObject u = new JSONObject().put("user_id", id).put("phone", phone).put("lastname", b.optString("lastName"))
                .put("firstname", b.optString("firstName")).put("patronymic", b.optString("patronymic")).put("add_rfid_mobile", 1).put("rfid_keys", new JSONArray());
        users.put(id, u);
        Main.log("resident " + phone + " registered as " + id);
        return u;
    }

    private static void names(JSONObject b) {
        if (b.optString("lastName").isBlank() || b.optString("firstName").isBlank() || b.optString("phone").isBlank()) throw new Fail("InvalidParameters");
    }

    private static JSONObject profile(JSONObject u) {
        return new JSONObject().put("user_id", u.getString("user_id")).put("phone", u.getString("phone")).put("lastname", u.optString("lastname"))
                .put("firstname", u.optString("firstname")).put("patronymic", u.optString("patronymic")).put("add_rfid_mobile", u.optInt("add_rfid_mobile"));
    }

    private JSONObject owned(JSONObject me, String apartmentId) {
        JSONObject a = apartments.get(apartmentId);
        if (a == null) throw new Fail("AppartmentNotFound");
        if (!me.getString("user_id").equals(a.optString("owner"))) throw new Fail("ResidentNotTheOwnerApartment");
        return a;
    }

    private void roomForTenant(JSONObject a) {
        if (a.getJSONArray("tenants").length() >= maxTenants) throw new Fail("LimitMaxTenantsInApartment");
    }

    private void addTenant(JSONObject a, JSONObject u) {
        String id = u.getString("user_id");
        if (id.equals(a.optString("owner"))) throw new Fail("ResidentCanNotBeTenantsHisApartment");
        for (Object t : items(a.getJSONArray("tenants"))) if (t.toString().equals(id)) throw new Fail("ResidentTheTenantApartment");
        roomForTenant(a);
        a.getJSONArray("tenants").put(id);
    }

    /** The resident leaves the apartment: an owner gives it up with its tenants, a tenant just goes. */
    private boolean leave(JSONObject a, String id) {
        if (id.equals(a.optString("owner"))) {
            a.put("owner", "").put("tenants", new JSONArray());
            return true;
        }
        return remove(a.getJSONArray("tenants"), id);
    }

    private List<JSONObject> memberApartments(JSONObject u) { return memberApartmentsOf(u.getString("user_id")); }

    private List<JSONObject> memberApartmentsOf(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : apartments.values())
            if (id.equals(a.optString("owner")) || items(a.getJSONArray("tenants")).contains(id)) out.add(a);
        return out;
    }

    /** The devices of the resident's apartments, as the app reads them, each once. */
    private Map<String, JSONObject> devicesOf(String id) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject a : memberApartmentsOf(id))
            for (Object d : items(a.getJSONArray("devices"))) {
                boolean owner = id.equals(a.optString("owner")) || (out.containsKey(d.toString()) && out.get(d.toString()).getBoolean("owner"));
                out.put(d.toString(), device(devices.get(d.toString())).put("owner", owner));
            }
        return out;
    }

    private JSONObject device(JSONObject d) {
        String id = d.getString("deviceId");
        return new JSONObject(d.toString()).put("snapshotUrl", base + "/snapshot/" + id + ".jpg").put("openDoorUrl", base + "/open/" + id)
                .put("onlineUrlRtsp", base.replace("http:", "rtsp:") + "/live/" + id);
    }

    private static int findMonitor(JSONObject a, String mac) {
        JSONArray m = a.getJSONArray("sip_monitors");
        for (int i = 0; i < m.length(); i++) if (sameMac(m.getJSONObject(i).getString("mac"), mac)) return i;
        return -1;
    }

    // ---- devices, journal and calls (used by Main and Sip)

    synchronized JSONObject deviceById(String id) { return devices.get(id); }

    synchronized JSONObject deviceByMac(String mac) {
        for (JSONObject d : devices.values()) if (sameMac(d.getString("deviceMac"), mac)) return d;
        return null;
    }

    synchronized void addJournal(String deviceId, String type) {
        journal.put(new JSONObject().put("timetag", utcNow()).put("deviceEventType", type).put("deviceId", deviceId));
    }

    /**
     * A ring at the device: the apartment it calls (the given SIP address, else the first one with a resident)
     * and the push for it. Returns {push, sipUser} or null for an unknown device.
     */
    synchronized JSONObject ring(String mac, String sip) {
        JSONObject d = deviceByMac(mac);
        if (d == null) return null;
        JSONObject target = null;
        for (JSONObject a : apartments.values()) {
            if (!items(a.getJSONArray("devices")).contains(d.getString("deviceId"))) continue;
            if (sip != null ? sip.equals(a.optString("sip_address")) : !a.optString("owner").isEmpty() || a.getJSONArray("tenants").length() > 0) { target = a; break; }
        }
        if (target == null || !sipAccounts.containsKey(target.optString("sip_address"))) return null;
        addJournal(d.getString("deviceId"), "20");
        JSONObject push = new JSONObject().put("id", "push-" + (nextPush++) + "-" + System.currentTimeMillis()).put("mac", d.getString("deviceMac"))
                .put("sipAddress", new JSONArray().put(target.getString("sip_address")).toString()).put("dateTime", utcNow());
        return new JSONObject().put("push", push).put("sipUser", sipAccounts.get(target.getString("sip_address")).getString("sip_username"))
                .put("deviceId", d.getString("deviceId")).put("deviceName", d.getString("deviceName"));
    }

    /** The password of a SIP account by its user name, or null. */
    synchronized String sipPassword(String username) {
        for (JSONObject a : sipAccounts.values()) if (a.getString("sip_username").equals(username)) return a.getString("sip_password");
        return null;
    }

    // ---- helpers

    static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String newToken() {
        return new java.math.BigInteger(96, random).toString(16);
    }

    private static JSONObject find(Collection<JSONObject> list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject o : list) if (value.equals(o.optString(key))) return o;
        return null;
    }

    /** The items of a JSON array (Android's org.json, which the app's host loads, has no iterator). */
    private static List<Object> items(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.get(i));
        return out;
    }

    private static boolean remove(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (a.get(i).toString().equals(value)) { a.remove(i); return true; }
        return false;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static boolean sameMac(String a, String b) {
        return a != null && b != null && a.replaceAll("[^0-9A-Fa-f]", "").equalsIgnoreCase(b.replaceAll("[^0-9A-Fa-f]", ""));
    }
}
