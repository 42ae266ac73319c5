/*
 * StandInServer: a stand-in for the app server, the auth server, the user-info server, the address
 * server and the temperature device's Wi-Fi board, none of which can be had here. It plays all five
 * on one port with the JDK's own HTTP server, and does the real work on in-memory state that starts
 * from a small data file (standin-data.txt beside this folder):
 *   /app/<id>       app server packets (com.dalderia.network.http.serverpackets.bambas)
 *   /auth/<id>      auth server packets (serverpackets.auth)
 *   /userinfo/<id>  user-info server packets (serverpackets.peri)
 *   /geo/<id>       address look-up (serverpackets.geo)
 *   /0 /1 /2 /3     the device board's own access point (serverpackets.ardu)
 * Every reply is HTTP 200 with the envelope HTTPServerPacket.read expects, all values JSON strings:
 * {"count":"N","responseid":"0|1|2","smid":"<decimal>","objid0":...}. Mails are not sent: the
 * activation and reset tokens are printed to the log ("MAIL to <email>: activation token <t>",
 * "MAIL to <email>: reset token <t>").
 *
 * Run on its own: java stubs/server/standin/StandInServer.java [port] [datafile]
 * (defaults 8089 and stubs/server/standin-data.txt, relative to the working directory).
 * In tests: StandInServer.start(0, path) ... port() ... log() ... stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    // Message ids: the app's SystemmessageId names are SM_0x<hex digits>; the server sends the
    // decimal value of those hex digits (SM_0x1403 -> "5123").
    static final String SM_1000 = sm("1000"), SM_1007 = sm("1007"), SM_1023 = sm("1023"), SM_1251 = sm("1251"), SM_1060 = sm("1060"),
            SM_1108 = sm("1108"), SM_1114 = sm("1114"), SM_1218 = sm("1218"), SM_1219 = sm("1219"),
            SM_1220 = sm("1220"), SM_1221 = sm("1221"), SM_1403 = sm("1403"), SM_1404 = sm("1404"),
            SM_1405 = sm("1405"), SM_1406 = sm("1406"), SM_12006 = sm("12006"), SM_12027 = sm("12027"),
            SM_12028 = sm("12028"), SM_12035 = sm("12035"), SM_12039 = sm("12039"), SM_12055 = sm("12055"),
            SM_12059 = sm("12059"), SM_12060 = sm("12060");
    static final int SUCCEED = 0, FAILED = 1;

    // com.dalderia.types.DataMapDevice bits.
    static final int DM_BARCODE = 1 << 1, DM_BARCODEDEV = 1 << 2, DM_USERID = 1 << 3, DM_SSID = 1 << 4,
            DM_BSSID = 1 << 5, DM_SECRET = 1 << 6, DM_NICKNAME = 1 << 9, DM_CELSIUS = 1 << 12, DM_ONLINE = 1 << 14,
            DM_OPTIONS = 1 << 15, DM_ALARMMIN = 1 << 18, DM_ALARMMAX = 1 << 19, DM_OBJECTTYPE = 1 << 20,
            DM_NOTIFICATIONS = 1 << 21, DM_WIFIDATA = 1 << 24, DM_MAINTENANCE = 1 << 25, DM_IMAGEID = 1 << 26,
            DM_HISTORY = 1 << 27, DM_WIFISSID = 1 << 28;
    // com.dalderia.types.DeviceOptions bits and UserOptions.NOTIFICATIONS.
    static final int OPT_NOTIFICATIONS = 1 << 25, OPT_TEMPERATURE = 1 << 26, OPT_MAINTENANCE = 1 << 27;
    static final int USER_NOTIFICATIONS = 1 << 5;
    // com.dalderia.types.ARDUWifiStatus ids.
    static final int WL_IDLE = 0, WL_NO_SSID = 1, WL_CONNECTED = 3, WL_FAILED = 4;

    static final class Account {
        String id, email, password, role = "0", pushToken = "";
        boolean activated, registeredHere;
        int lang, options;
        Contact contact;
        final List<Location> locations = new ArrayList<>();
        final List<Map<String, Object>> invoices = new ArrayList<>();
    }

    static final class Contact {
        String id, fname, lname, email, phone;
    }

    static final class Location {
        String id, address, postcode, city, region;
        double lat, lon;
        boolean current;
    }

    static final class Device {
        String id, barcode, type, ssid, bssid, secret, imageid, nickname, barcodedev, owner;
        String wifissid = "", wifidata = "";
        int options, alarmMin, alarmMax;
        long maintenanceDue;
        boolean online;
        String defImage;
        int defOptions, defAlarmMin, defAlarmMax;
        final Set<String> pending = new LinkedHashSet<>();
        final List<Reading> readings = new ArrayList<>();
        final List<long[]> transitions = new ArrayList<>();   // {time, transitions}
        final List<String> transitionSensors = new ArrayList<>();
        final List<Note> history = new ArrayList<>();
        final List<String> commands = new ArrayList<>();
    }

    static final class Reading {
        final long time;
        final double value;
        final int isdef;
        Reading(long time, double value, int isdef) { this.time = time; this.value = value; this.isdef = isdef; }
    }

    static final class Note {
        final long time;
        final String type, info;
        Note(long time, String type, String info) { this.time = time; this.type = type; this.info = info; }
    }

    static final class Network {
        String ssid, mac, password;
        int dbm, channel;
    }

    static final class Street {
        String name, number, city, region, municipality, postcode;
        double lat, lon;
    }

    private final Map<String, Account> accounts = new TreeMap<>();          // by user id
    private final Map<String, Device> devices = new TreeMap<>();            // by device id
    private final Map<String, String> sessions = new LinkedHashMap<>();     // token -> user id
    private final Map<String, String> activationTokens = new LinkedHashMap<>(); // token -> user id
    private final Map<String, String> resetTokens = new LinkedHashMap<>();  // hash -> user id
    private final Map<String, Network> networks = new LinkedHashMap<>();
    private final List<Street> streets = new ArrayList<>();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private int oldestVersion = 0, currentVersion = 0, nextUserId = 2000, nextRecordId = 1;
    private String chartOffset = "2.0";
    private long maintenancePeriod = 180L * 24 * 3600;
    private Device board;
    private int boardStatus = WL_IDLE;
    private String boardSsid = "", boardPassword = "";
    private HttpServer http;
    private ExecutorService executor;

    private StandInServer() {
    }

    // ---------------------------------------------------------------- public API

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/standin-data.txt");
        start(port, data);
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port, Path dataFile) {
        StandInServer s = new StandInServer();
        try {
            s.load(dataFile);
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.log("StandInServer listening on 127.0.0.1:" + s.port() + " with " + dataFile);
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        log("StandInServer stopped");
    }

    /** Every log line so far (requests, replies, mails). */
    public List<String> log() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /**
     * What the server now holds, as text, for tests. device(id or barcode, field): owner ("" when
     * none), readings (count), commands, or any key of the device object the app gets (nickname,
     * barcodedev, imageid, options, alarmmin, alarmmax, online, wifissid, wifidata, maintenance,
     * celsius, notifications...). Null for an unknown device or an absent field.
     */
    public synchronized String device(String id, String field) {
        Device d = findDevice(id);
        if (d == null) return null;
        switch (field) {
            case "owner": return d.owner == null ? "" : d.owner;
            case "readings": return String.valueOf(d.readings.size());
            case "commands": return String.join(",", d.commands);
            default:
                Object v = deviceJson(d, -1).get(field);
                return v == null ? null : v instanceof String ? (String) v : json(v);
        }
    }

    /**
     * account(email, field): id, activated, registeredhere, langid, options, pushtoken, password
     * (the stored form), role. Null for an unknown e-mail.
     */
    public synchronized String account(String email, String field) {
        Account a = byEmail(email);
        if (a == null) return null;
        Object[] kv = {"id", a.id, "activated", a.activated, "registeredhere", a.registeredHere, "langid", a.lang,
                "options", a.options, "pushtoken", a.pushToken, "password", a.password, "role", a.role};
        Object v = obj(kv).get(field);
        return v == null ? null : String.valueOf(v);
    }

    /** board(field): status (ARDUWifiStatus id), ssid, password. */
    public synchronized String board(String field) {
        return field.equals("status") ? String.valueOf(boardStatus) : field.equals("ssid") ? boardSsid
                : field.equals("password") ? boardPassword : null;
    }

    /**
     * The form a password is stored and compared in: what the app's login and register send, that
     * is com.dalderia.network.Encrypt.EncryptPassword(pw) minus its last character. Encrypt gives
     * Base64 (android.util.Base64.DEFAULT, which ends in a line break) of the SHA-256 digest of the
     * UTF-8 bytes, so this is the same Base64 without the line break. The password-change packets
     * (app /30 and auth /21 UP_PASSWORD) send the password plain, so the server applies this.
     */
    public static String storedPassword(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body);
            log("<- " + path + " " + p);
            synchronized (this) {
                reply = route(path, p);
            }
        } catch (RuntimeException e) {
            log("!! " + path + " " + e);
            reply = envelope(FAILED, SM_1114);
        }
        log("-> " + (reply.length() > 600 ? reply.substring(0, 600) + "..." : reply));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    /**
     * Multipart bodies (the Direct packets, and curl -F) are split on the boundary named in the
     * Content-Type; anything else is the board's form body, split on & and the first =, then
     * percent-decoded. A key sent twice keeps its first value.
     */
    static Map<String, String> parseBody(String contentType, byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        String ct = contentType == null ? "" : contentType;
        int bi = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && bi >= 0) {
            String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                Matcher nm = PART_NAME.matcher(part.substring(0, h));
                if (!nm.find()) continue;
                String v = part.substring(h + 4);
                if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                m.putIfAbsent(nm.group(1), v);
            }
        } else {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                m.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private String route(String path, Map<String, String> p) {
        String[] seg = path.split("/");
        if (seg.length == 2 && seg[1].matches("\\d+")) return boardRequest(seg[1], p);
        if (seg.length == 3) {
            switch (seg[1]) {
                case "app": return app(seg[2], p);
                case "auth": return auth(seg[2], p);
                case "userinfo": return userInfo(seg[2], p);
                case "geo": return geo(seg[2], p);
                default: break;
            }
        }
        return unknown(path);
    }

    private String unknown(String what) {
        log("unknown request " + what);
        return envelope(FAILED, SM_1108);
    }

    // ---------------------------------------------------------------- auth server

    private String auth(String id, Map<String, String> p) {
        switch (id) {
            case "0": return login(p);
            case "1": return register(p);
            case "2": return activate(p);
            case "3": return logout(p);
            case "21": return updateWithHash(p);
            case "22": return userByHash(p);
            case "23": return forgot(p);
            default: return unknown("/auth/" + id);
        }
    }

    /*
     * objid3 is the account's activation state (com.dalderia.types.ActivatedStatus): "1" once the
     * mailed activation token was entered (or for a Google account), "0" before. A not yet activated
     * account may still log in and gets a session: AuthManager then broadcasts ONNEEDACTIVATION,
     * which ACSplash (stored-token login) answers with ACRegisterToken, the screen that sends the
     * activation token, and ACLogin answers with ACRegisterHere, whose packets need that session.
     * "Registered here" (the app server's own registration, BambasWebRequestUserRegisterHere) is a
     * separate flag: the app learns about it from Config (/app/29 FAILED SM_0x12006), after which it
     * registers here by itself.
     */
    private String login(Map<String, String> p) {
        String method = p.get("authmethod"), kind = p.get("authtoken");
        Account a;
        String token;
        if ("0".equals(method)) {
            a = byEmail(p.get("username"));
            if (a == null) return envelope(FAILED, SM_1000);
            if (a.password == null || !a.password.equals(p.get("password"))) return envelope(FAILED, SM_1007);
            token = newSession(a);
        } else if ("1".equals(method) && "0".equals(kind)) {
            String uid = sessions.get(p.get("token"));
            if (uid == null) return envelope(FAILED, SM_1023);
            a = accounts.get(uid);
            token = p.get("token");
        } else if ("1".equals(method) && "1".equals(kind)) {
            // Google: the token is the identity (the e-mail); a new one gets an activated account.
            String email = blankToNull(p.get("token"));
            if (email == null) return envelope(FAILED, SM_1000);
            a = byEmail(email);
            if (a == null) {
                a = newAccount(email, null);
                a.activated = true;
                log("google account " + a.id + " created for " + a.email);
            }
            token = newSession(a);
        } else {
            return envelope(FAILED, SM_1060);
        }
        log("login " + a.email + " -> session " + token);
        return envelope(SUCCEED, SM_12059, token, a.id, a.role, a.activated ? "1" : "0");
    }

    private String register(Map<String, String> p) {
        String email = blankToNull(p.get("email"));
        String password = blankToNull(p.get("password"));
        if (email == null || password == null) return envelope(FAILED, SM_1000);
        if (byEmail(email) != null) return envelope(FAILED, SM_12060);
        Account a = newAccount(email, password);
        a.role = p.getOrDefault("roleid", "0");
        a.lang = num(p.get("language"), 0);
        String token = hex(4).toUpperCase(Locale.ROOT);
        activationTokens.put(token, a.id);
        log("MAIL to " + a.email + ": activation token " + token);
        return envelope(SUCCEED, SM_1219, a.id);
    }

    private String activate(Map<String, String> p) {
        String uid = activationTokens.remove(String.valueOf(p.get("token")).trim().toUpperCase(Locale.ROOT));
        if (uid == null) return envelope(FAILED, SM_1220);
        accounts.get(uid).activated = true;
        log("activated " + accounts.get(uid).email);
        return envelope(SUCCEED, SM_1221);
    }

    private String logout(Map<String, String> p) {
        // Always SUCCEED (never FAILED SM_0x1251, which would make the app log out again).
        String uid = sessions.remove(String.valueOf(p.get("sessionkey")));
        log("logout " + (uid == null ? "(no such session)" : accounts.get(uid).email));
        return envelope(SUCCEED, SM_1023);
    }

    private String forgot(Map<String, String> p) {
        Account a = byEmail(p.get("authid"));
        if (a == null) return envelope(FAILED, SM_1218);
        String hash = hex(8);
        resetTokens.put(hash, a.id);
        log("MAIL to " + a.email + ": reset token " + hash);
        return envelope(SUCCEED, SM_1219);
    }

    private String userByHash(Map<String, String> p) {
        String uid = resetTokens.get(String.valueOf(p.get("hash")).trim());
        if (uid == null) return envelope(FAILED, SM_1220);
        return envelope(SUCCEED, SM_1219, "", json(obj("id", uid)));
    }

    private String updateWithHash(Map<String, String> p) {
        String hash = String.valueOf(p.get("hash")).trim();
        String uid = resetTokens.get(hash);
        if (uid == null || !uid.equals(p.get("userid"))) return envelope(FAILED, SM_1220);
        if (!"UP_PASSWORD".equals(p.get("queryuser")) || blankToNull(p.get("querydata0")) == null) {
            return envelope(FAILED, SM_1406);
        }
        resetTokens.remove(hash);
        accounts.get(uid).password = storedPassword(p.get("querydata0"));
        log("password reset for " + accounts.get(uid).email);
        return envelope(SUCCEED, SM_12059);
    }

    // ---------------------------------------------------------------- app server

    private String app(String id, Map<String, String> p) {
        if (id.equals("17")) return version(p);
        Account a = sessionUser(p);
        // An unknown session: the app's base packet answers SM_0x1251 by logging out to login.
        if (a == null) return envelope(FAILED, SM_1251);
        switch (id) {
            case "10": return registerHere(a, p);
            case "11": return devicesQuery(a, p);
            case "12": return deviceUpdate(a, p);
            case "16": return deviceData(a, p);
            case "20": return deviceDataCreate(a, p);
            case "29": return a.registeredHere ? envelope(SUCCEED, SM_12055, a.id, chartOffset) : envelope(FAILED, SM_12006);
            case "30": return userDataUpdate(a, p);
            case "31": return userData(a);
            case "32": return deviceCommand(a, p);
            case "34": return transitions(a, p);
            case "50": return envelope(SUCCEED, SM_12035, "", "[]");
            default: return unknown("/app/" + id);
        }
    }

    private String version(Map<String, String> p) {
        int v = num(p.get("version"), 0);
        if (v >= currentVersion) return envelope(SUCCEED, SM_1403);
        if (v >= oldestVersion) return envelope(SUCCEED, SM_1405);
        return envelope(FAILED, SM_1404);
    }

    private String registerHere(Account a, Map<String, String> p) {
        if (a.contact == null) {
            a.contact = new Contact();
            a.contact.id = "c" + (nextRecordId++);
        }
        a.contact.fname = p.getOrDefault("fname", "");
        a.contact.lname = p.getOrDefault("lname", "");
        a.contact.email = p.getOrDefault("email", a.email);
        a.contact.phone = p.getOrDefault("phone", "");
        Location l = currentLocation(a);
        if (l == null) {
            l = newLocation(a, true);
        }
        fillLocation(l, p.get("address"), p.get("lat"), p.get("lon"), p.get("postcode"), p.get("city"), p.get("region"));
        a.registeredHere = true;
        log("registered here " + a.email + " at " + l.address + ", " + l.city);
        return envelope(SUCCEED, SM_12059);
    }

    private String userData(Account a) {
        Location l = currentLocation(a);
        Contact c = a.contact;
        Map<String, Object> o = obj("username", a.email,
                "contactthis", c == null ? "" : c.id,
                "contactthisphone", c == null ? "" : c.phone,
                "contacthisname", c == null ? "" : (c.fname + " " + c.lname).trim(),
                "contactthisemail", c == null ? "" : c.email,
                "options", a.options,
                "address", l == null ? "" : l.address,
                "lat", l == null ? 0.0 : l.lat,
                "lon", l == null ? 0.0 : l.lon,
                "city", l == null ? "" : l.city,
                "region", l == null ? "" : l.region,
                "postcode", l == null ? "" : l.postcode,
                "locationthis", l == null ? "" : l.id,
                "langid", String.valueOf(a.lang));
        return envelope(SUCCEED, SM_12059, a.id, json(o));
    }

    private String userDataUpdate(Account a, Map<String, String> p) {
        String order = String.valueOf(p.get("queryorder"));
        String d0 = p.getOrDefault("querydata0", "");
        switch (order) {
            case "UP_PASSWORD":
                if (d0.isEmpty()) return envelope(FAILED, SM_1406);
                a.password = storedPassword(d0);
                break;
            case "UP_NOTIFICATIONS":
                a.options = "1".equals(d0) ? a.options | USER_NOTIFICATIONS : a.options & ~USER_NOTIFICATIONS;
                break;
            case "UP_NOTIFICATION_TOKEN":
                a.pushToken = d0;
                break;
            case "UP_OPTIONS":
                a.options = num(d0, a.options);
                break;
            case "UP_LANGUAGE":
                // Sent as the LanguageType value ("en"/"el"); kept and returned as its index.
                if (d0.equals("en") || d0.equals("0")) a.lang = 0;
                else if (d0.equals("el") || d0.equals("1")) a.lang = 1;
                else return envelope(FAILED, SM_1406);
                break;
            case "UP_LOCATION_DATA":
            case "IN_LOC": {
                Location l = order.equals("IN_LOC") || currentLocation(a) == null
                        ? newLocation(a, currentLocation(a) == null) : currentLocation(a);
                fillLocation(l, d0, p.get("querydata1"), p.get("querydata2"), p.get("querydata3"),
                        p.get("querydata4"), p.get("querydata5"));
                break;
            }
            default:
                return envelope(FAILED, SM_1406);
        }
        log("user " + a.email + " " + order + " done");
        return envelope(SUCCEED, SM_12059);
    }

    private String devicesQuery(Account a, Map<String, String> p) {
        String order = String.valueOf(p.get("querydev"));
        int map = num(p.get("datamap"), -1);
        String q0 = p.get("querydata0");
        List<Object> list = new ArrayList<>();
        switch (order) {
            case "SEL_ALL_BY_USERID":
                for (Device d : devices.values()) {
                    if (a.id.equals(d.owner)) list.add(deviceJson(d, map));
                }
                return envelope(SUCCEED, SM_12027, a.id, json(list));
            case "SEL_ALL_BY_BARCODE": {
                Device d = findDevice(q0);
                if (d == null) return envelope(FAILED, SM_12028);
                if (d.owner != null && !d.owner.equals(a.id)) return envelope(FAILED, SM_12039);
                return envelope(SUCCEED, SM_12027, d.id, json(deviceJson(d, map)));
            }
            case "SEL_ALL_BY_BARCODEDEV":
            case "SEL_ALL_BY_FIELDID_LIMIT": {
                String field = order.equals("SEL_ALL_BY_BARCODEDEV") ? "barcodedev" : String.valueOf(q0);
                String value = order.equals("SEL_ALL_BY_BARCODEDEV") ? q0 : p.get("querydata1");
                for (Device d : devices.values()) {
                    if (a.id.equals(d.owner) && value != null && value.equals(field(d, field))) list.add(deviceJson(d, map));
                }
                if (order.equals("SEL_ALL_BY_FIELDID_LIMIT")) {
                    list = page(list, num(p.get("querydata2"), 0), num(p.get("querydata3"), list.size()));
                }
                return envelope(SUCCEED, SM_12027, a.id, json(list));
            }
            default:
                return envelope(FAILED, SM_1406);
        }
    }

    private String deviceUpdate(Account a, Map<String, String> p) {
        String order = String.valueOf(p.get("querydev"));
        String d0 = p.get("querydata0"), d1 = p.get("querydata1"), d2 = p.get("querydata2");
        String devId;
        switch (order) {
            case "UP_TIMEACTIVATED": case "DEL_NOTIFICATIONS": case "UP_USERID_REMOVE_OTHERS":
            case "UP_RESET_TO_DEFAULTS": case "UP_USERID_BY_ID": case "UP_USERID_SET_NULL_BY_ID":
            case "UP_USERID_AND_NICKNAME_SET_NULL_BY_ID":
                devId = d0;
                break;
            case "UP_NICKNAME_BY_ID": case "UP_BARCODE_DEV_BY_ID": case "UP_IMAGEID_BY_ID":
            case "UP_NOTIFICATIONS": case "UP_NOTIFICATIONS_TEMPERATURE": case "UP_NOTIFICATIONS_MAINTENANCE":
                devId = d1;
                break;
            case "UP_ALARMS_BY_ID": case "UP_NICKNAME_AND_BARCODEDEV_BY_ID":
                devId = d2;
                break;
            default:
                return envelope(FAILED, SM_1406);
        }
        Device d = findDevice(devId);
        if (d == null) return envelope(FAILED, SM_12028);
        if (order.equals("UP_USERID_BY_ID")) {
            // Claims an unowned device; the owner claiming again is fine; another user's is refused.
            if (d.owner != null && !d.owner.equals(a.id)) return envelope(FAILED, SM_12039);
            d.owner = a.id;
            log("device " + d.id + " claimed by " + a.email);
            return envelope(SUCCEED, SM_12027, d.id);
        }
        if (!a.id.equals(d.owner)) return envelope(FAILED, SM_12039);
        switch (order) {
            case "UP_NICKNAME_BY_ID": d.nickname = d0; break;
            case "UP_BARCODE_DEV_BY_ID": d.barcodedev = d0; break;
            case "UP_NICKNAME_AND_BARCODEDEV_BY_ID": d.nickname = d0; d.barcodedev = d1; break;
            case "UP_IMAGEID_BY_ID": d.imageid = d0; break;
            case "UP_NOTIFICATIONS": d.options = setBit(d.options, OPT_NOTIFICATIONS, "1".equals(d0)); break;
            case "UP_NOTIFICATIONS_TEMPERATURE": d.options = setBit(d.options, OPT_TEMPERATURE, "1".equals(d0)); break;
            case "UP_NOTIFICATIONS_MAINTENANCE": d.options = setBit(d.options, OPT_MAINTENANCE, "1".equals(d0)); break;
            case "UP_ALARMS_BY_ID":
                d.alarmMin = num(d0, d.alarmMin);
                d.alarmMax = num(d1, d.alarmMax);
                break;
            case "DEL_NOTIFICATIONS": d.pending.clear(); break;
            case "UP_USERID_REMOVE_OTHERS":
                break; // one owner per device here, so there is nobody else to remove
            case "UP_USERID_SET_NULL_BY_ID": d.owner = null; break;
            case "UP_USERID_AND_NICKNAME_SET_NULL_BY_ID": d.owner = null; d.nickname = null; break;
            case "UP_RESET_TO_DEFAULTS":
                // Back to the data file's settings, unnamed and unowned (the app then shows it removed).
                d.owner = null;
                d.nickname = null;
                d.barcodedev = null;
                d.imageid = d.defImage;
                d.options = d.defOptions;
                d.alarmMin = d.defAlarmMin;
                d.alarmMax = d.defAlarmMax;
                d.pending.clear();
                d.history.clear();
                break;
            case "UP_TIMEACTIVATED":
                d.maintenanceDue = now() + maintenancePeriod;
                d.pending.remove("MAINTENANCE");
                log("device " + d.id + " " + order + " by " + a.email);
                return envelope(SUCCEED, SM_12027, d.id, json(obj("maintenance", (int) (d.maintenanceDue - now()))));
            default:
                return envelope(FAILED, SM_1406);
        }
        log("device " + d.id + " " + order + " by " + a.email);
        return envelope(SUCCEED, SM_12027, d.id);
    }

    private String deviceData(Account a, Map<String, String> p) {
        String order = String.valueOf(p.get("querydevdata"));
        Device d = findDevice(p.get("devid"));
        if (d == null) return envelope(SUCCEED, SM_12028);
        if (!a.id.equals(d.owner)) return envelope(FAILED, SM_12039);
        List<Reading> asc = new ArrayList<>(d.readings);
        asc.sort(Comparator.comparingLong(r -> r.time));
        List<Reading> desc = new ArrayList<>(asc);
        Collections.reverse(desc);
        String q0 = p.get("querydata0"), q1 = p.get("querydata1"), q2 = p.get("querydata2"), q3 = p.get("querydata3");
        List<Reading> out;
        if (order.equals("SEL_ALL_BY_KEY_ORDER_BY_DATA_DESC_LIMIT")
                || (order.equals("SEL_ALL_OVERRIDE_1") && blankToNull(q2) == null)) {
            // The latest readings: skip q0, then q1 of them (the 2-argument form sends "0","1").
            out = page(desc, num(q0, 0), num(q1, 1));
        } else if (order.equals("SEL_ALL_OVERRIDE_1") || order.startsWith("SEL_ALL_BY_KEY_AND_DATA_FROM_TO_")) {
            // From q0 to q1 (epoch seconds), skip q2, at most q3 points spread over the range;
            // SEL_ALL_OVERRIDE_1 (the chart) oldest first, the *_DESC orders newest first.
            long from = lnum(q0, 0), to = lnum(q1, Long.MAX_VALUE);
            List<Reading> range = new ArrayList<>();
            for (Reading r : order.equals("SEL_ALL_OVERRIDE_1") ? asc : desc) {
                if (r.time >= from && r.time <= to) range.add(r);
            }
            out = thin(page(range, num(q2, 0), Integer.MAX_VALUE), num(q3, 0));
        } else {
            return envelope(FAILED, SM_1406);
        }
        List<Object> arr = new ArrayList<>();
        arr.add(d.id);
        for (Reading r : out) arr.add(obj("sensorval", r.value, "time", r.time, "isdef", r.isdef));
        return envelope(SUCCEED, SM_12035, d.id, json(arr));
    }

    private String deviceDataCreate(Account a, Map<String, String> p) {
        Device d = findDevice(p.get("devid"));
        if (d == null) return envelope(FAILED, SM_12028);
        if (!a.id.equals(d.owner)) return envelope(FAILED, SM_12039);
        double v;
        try {
            v = Double.parseDouble(String.valueOf(p.get("sensor")).trim());
        } catch (NumberFormatException e) {
            return envelope(FAILED, SM_1406);
        }
        addReading(d, new Reading(now(), v, 0));
        log("device " + d.id + " reading " + v);
        return envelope(SUCCEED, SM_12035, d.id);
    }

    private String deviceCommand(Account a, Map<String, String> p) {
        Device d = findDevice(p.get("targetid"));
        if (d == null) return envelope(FAILED, SM_12028);
        if (!a.id.equals(d.owner)) return envelope(FAILED, SM_12039);
        String cmd = String.valueOf(p.get("cmdid"));
        d.commands.add(cmd + ":" + p.get("data0"));
        if (cmd.equals("ERA_WIFI")) {
            // Erase the device's Wi-Fi settings: it drops off its network.
            d.wifissid = "";
            d.wifidata = "";
            d.online = false;
            if (d == board) {
                boardStatus = WL_IDLE;
                boardSsid = "";
                boardPassword = "";
            }
        }
        log("device " + d.id + " command " + cmd + " " + p.get("data0"));
        return envelope(SUCCEED, SM_12027, String.valueOf(d.commands.size()));
    }

    private String transitions(Account a, Map<String, String> p) {
        Device d = findDevice(p.get("devid"));
        if (d == null) return envelope(SUCCEED, SM_12028);
        if (!a.id.equals(d.owner)) return envelope(FAILED, SM_12039);
        long since = "SEL_ALL_BY_ID_AND_TIME".equals(p.get("querydevdata")) ? lnum(p.get("time"), 0) : Long.MIN_VALUE;
        List<Object> arr = new ArrayList<>();
        for (int i = 0; i < d.transitions.size(); i++) {
            long[] t = d.transitions.get(i);
            if (t[0] >= since) arr.add(obj("sensorid", d.transitionSensors.get(i), "time", t[0], "transitions", (int) t[1]));
        }
        return envelope(SUCCEED, SM_12035, d.id, json(arr));
    }

    // ---------------------------------------------------------------- user-info server

    private String userInfo(String id, Map<String, String> p) {
        Account a = sessionUser(p);
        if (a == null) return envelope(FAILED, SM_1251);
        switch (id) {
            case "0": {
                List<Object> locs = new ArrayList<>(), contacts = new ArrayList<>();
                for (Location l : a.locations) locs.add(locationJson(l));
                if (a.contact != null) contacts.add(contactJson(a));
                switch (String.valueOf(p.get("type"))) {
                    case "0": return envelope(SUCCEED, SM_12059, json(contacts));
                    case "1": return envelope(SUCCEED, SM_12059, json(locs));
                    case "2": return envelope(SUCCEED, SM_12059, json(obj("locations", locs, "contacts", contacts)));
                    default: return envelope(FAILED, SM_1406);
                }
            }
            case "4":
                return envelope(SUCCEED, SM_12059, json(a.invoices));
            case "5": {
                Map<String, Object> inv = obj("id", "i" + (nextRecordId++), "options", a.invoices.isEmpty() ? 1 : 0);
                for (String k : new String[]{"fname", "lname", "vat", "company", "activity", "doi", "city", "region",
                        "country", "postcode", "address", "addressnumber", "email", "phone"}) {
                    inv.put(k, p.getOrDefault(k, ""));
                }
                a.invoices.add(inv);
                return envelope(SUCCEED, SM_12059, json(inv));
            }
            default:
                return unknown("/userinfo/" + id);
        }
    }

    private Map<String, Object> locationJson(Location l) {
        String[] sn = splitAddress(l.address);
        return obj("id", l.id, "address", sn[0], "addressnum", sn[1], "lat", l.lat, "lon", l.lon, "city", l.city,
                "region", l.region, "postcode", l.postcode, "country", "GR", "options", l.current ? 1 : 0);
    }

    private Map<String, Object> contactJson(Account a) {
        Contact c = a.contact;
        return obj("id", c.id, "ownerid", a.id, "email", c.email, "name", c.fname, "name2", c.lname,
                "phone", c.phone, "gender", "M", "birthdate", 0, "options", 1);
    }

    // ---------------------------------------------------------------- address server

    private String geo(String id, Map<String, String> p) {
        if (!id.equals("0")) return unknown("/geo/" + id);
        if (sessionUser(p) == null) return envelope(FAILED, SM_1251);
        String q = fold(p.getOrDefault("address", ""));
        int limit = num(p.get("limit"), 5);
        List<String> found = new ArrayList<>();
        for (Street s : streets) {
            // The app sends "<typed text> <selected city>": the city name is taken out, house
            // numbers are ignored, and the rest must be part of the street's name.
            String rest = q.replace(fold(s.city), " ").replaceAll("\\b\\d+\\w*\\b", " ").trim().replaceAll("\\s+", " ");
            if (rest.isEmpty() || !fold(s.name).contains(rest) || found.size() >= limit) continue;
            found.add(json(obj("city", s.city, "region", s.region, "municipality", s.municipality, "street", s.name,
                    "streetnumber", s.number, "xora", "GR", "taxkodikas", s.postcode, "neighbourhood", "",
                    "desc", s.name + " " + s.number + ", " + s.city, "lat", s.lat, "lon", s.lon)));
        }
        found.add(0, String.valueOf(found.size()));
        return envelope(SUCCEED, SM_12059, found.toArray(new String[0]));
    }

    // ---------------------------------------------------------------- the device board

    private String boardRequest(String action, Map<String, String> p) {
        switch (action) {
            case "0":
                return envelope(SUCCEED, "0");
            case "1": {
                List<Object> list = new ArrayList<>();
                for (Network n : networks.values()) {
                    list.add(obj("ssid", n.ssid, "mac", n.mac, "dbm", n.dbm, "channel", n.channel));
                }
                return envelope(SUCCEED, "0", json(list));
            }
            case "2": {
                String ssid = p.getOrDefault("ssid", ""), password = p.getOrDefault("password", "");
                Network n = networks.get(ssid);
                boardStatus = n == null ? WL_NO_SSID : n.password.equals(password) ? WL_CONNECTED : WL_FAILED;
                boardSsid = ssid;
                boardPassword = password;
                if (board != null) {
                    board.online = boardStatus == WL_CONNECTED;
                    board.wifissid = board.online ? ssid : "";
                    board.wifidata = board.online ? String.valueOf(n.dbm) : "";
                    if (board.online) board.pending.remove("OFFLINE");
                }
                log("board connect to " + ssid + " -> status " + boardStatus);
                return envelope(SUCCEED, "0", String.valueOf(boardStatus));
            }
            case "3":
                return envelope(SUCCEED, "0", String.valueOf(boardStatus), boardSsid);
            default:
                return unknown("board action " + action);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private Account byEmail(String email) {
        String key = String.valueOf(email).trim().toLowerCase(Locale.ROOT);
        for (Account a : accounts.values()) {
            if (a.email.toLowerCase(Locale.ROOT).equals(key)) return a;
        }
        return null;
    }

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.email = email.trim();
        a.password = password;
        a.options = USER_NOTIFICATIONS;
        accounts.put(a.id, a);
        return a;
    }

    private String newSession(Account a) {
        String token = hex(16);
        sessions.put(token, a.id);
        return token;
    }

    private Account sessionUser(Map<String, String> p) {
        String uid = sessions.get(String.valueOf(p.get("sessionkey")));
        return uid == null ? null : accounts.get(uid);
    }

    private static Location currentLocation(Account a) {
        for (Location l : a.locations) {
            if (l.current) return l;
        }
        return null;
    }

    private Location newLocation(Account a, boolean current) {
        Location l = new Location();
        l.id = "l" + (nextRecordId++);
        l.current = current;
        a.locations.add(l);
        return l;
    }

    private static void fillLocation(Location l, String address, String lat, String lon, String postcode, String city,
                                     String region) {
        l.address = nullText(address);
        l.lat = dnum(lat, 0);
        l.lon = dnum(lon, 0);
        l.postcode = nullText(postcode);
        l.city = nullText(city);
        l.region = nullText(region);
    }

    /** The app sends "street;number" (AddressInstance.getStreetWithNumber); older text ends in the number. */
    private static String[] splitAddress(String address) {
        String a = nullText(address);
        int semi = a.indexOf(';');
        if (semi >= 0) return new String[]{a.substring(0, semi).trim(), a.substring(semi + 1).trim()};
        Matcher m = Pattern.compile("^(.*\\S)\\s+(\\d+\\w*)$").matcher(a.trim());
        return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{a.trim(), ""};
    }

    private Device findDevice(String key) {
        if (key == null) return null;
        for (Device d : devices.values()) {
            if (d.id.equals(key) || d.barcode.equals(key)) return d;
        }
        return null;
    }

    private static String field(Device d, String name) {
        switch (name) {
            case "id": return d.id;
            case "barcode": return d.barcode;
            case "barcodedev": return d.barcodedev;
            case "ssid": return d.ssid;
            case "nickname": return d.nickname;
            default: return null;
        }
    }

    private void addReading(Device d, Reading r) {
        d.readings.add(r);
        boolean alarmsSet = d.alarmMin != 0 || d.alarmMax != 0;
        if (alarmsSet && (r.value > d.alarmMax || r.value < d.alarmMin)) {
            d.pending.add("TEMPERATURE");
            d.history.add(new Note(r.time, "TEMPERATURE", String.format(Locale.ROOT, "%.2f", r.value)));
        }
    }

    /**
     * A device as ProductInstance.Create/updateObject read it. A datamap with OBJECTTYPE (the app's
     * default set, or -1) asks for the whole device; any other datamap gets the id and the fields
     * its bits name (e.g. ID|NOTIFICATIONHISTORY, or the celsius/Wi-Fi/alarm set).
     */
    private Map<String, Object> deviceJson(Device d, int map) {
        boolean all = map == -1 || (map & DM_OBJECTTYPE) != 0;
        Map<String, Object> o = obj("id", d.id);
        if (all || has(map, DM_BARCODE)) o.put("barcode", d.barcode);
        if ((all || has(map, DM_BARCODEDEV)) && d.barcodedev != null) o.put("barcodedev", d.barcodedev);
        if (all || has(map, DM_SSID)) o.put("ssid", d.ssid);
        if (all || has(map, DM_BSSID)) o.put("bssid", d.bssid);
        if (all || has(map, DM_SECRET)) o.put("secret", d.secret);
        if ((all || has(map, DM_NICKNAME)) && d.nickname != null) o.put("nickname", d.nickname);
        if (all || has(map, DM_CELSIUS)) o.put("celsius", celsius(d));
        if (all || has(map, DM_ONLINE)) o.put("online", d.online);
        if (all || has(map, DM_OPTIONS)) o.put("options", d.options);
        if (all || has(map, DM_ALARMMIN)) o.put("alarmmin", d.alarmMin);
        if (all || has(map, DM_ALARMMAX)) o.put("alarmmax", d.alarmMax);
        if (all) o.put("objecttype", d.type);
        if (all || has(map, DM_NOTIFICATIONS)) o.put("notifications", new ArrayList<Object>(d.pending));
        if (all || has(map, DM_WIFIDATA)) o.put("wifidata", d.wifidata);
        if (all || has(map, DM_WIFISSID)) o.put("wifissid", d.wifissid);
        if (all || has(map, DM_MAINTENANCE)) o.put("maintenance", (int) (d.maintenanceDue - now()));
        if (all || has(map, DM_IMAGEID)) o.put("imageid", d.imageid);
        if (all || has(map, DM_HISTORY)) {
            // Element 0 is skipped by the app; it carries the device id.
            List<Note> notes = new ArrayList<>(d.history);
            notes.sort(Comparator.comparingLong((Note n) -> n.time).reversed());
            List<Object> h = new ArrayList<>();
            h.add(d.id);
            for (Note n : notes) h.add(obj("type", n.type, "time", n.time, "info", n.info));
            o.put("notificationhistory", h);
        }
        if (has(map, DM_USERID)) o.put("userid", d.owner == null ? "" : d.owner);
        return o;
    }

    private static String celsius(Device d) {
        Reading last = null;
        for (Reading r : d.readings) {
            if (last == null || r.time >= last.time) last = r;
        }
        return String.format(Locale.ROOT, "%.2f", last == null ? 0.0 : last.value);
    }

    // ---------------------------------------------------------------- data file

    /*
     * One record a line, fields split on '|', '#' starts a comment line. Times are seconds before
     * the moment the file is loaded, so readings always reach today and yesterday.
     *   version|<oldest supported versionCode>|<current versionCode>
     *   config|<chart offset>|<maintenance period in seconds>
     *   account|<user id>|<email>|<password, plain>|<activated 1/0>|<langid 0/1>|<options>
     *   place|<user id>|<fname>|<lname>|<phone>|<street;number>|<lat>|<lon>|<postcode>|<city>|<region>
     *       (the account is registered here with this contact and location)
     *   device|<id>|<barcode>|<DEVICE|JEWELONE|...>|<ap ssid>|<bssid>|<secret>|<imageid>|<options>|
     *       <alarmmin>|<alarmmax>|<maintenance seconds left>|<online 1/0>|<wifissid>|<wifi dbm>|
     *       <owner user id or ->|<nickname or ->|<barcodedev or ->|<notifications a,b or ->
     *   series|<device>|<every n seconds>|<count>|<value[:isdef]>,...   (count readings ending now,
     *       values used in turn)
     *   reading|<device>|<seconds ago>|<sensorval>|<isdef>
     *   transition|<device>|<sensor id>|<seconds ago>|<transitions>
     *   notification|<device>|<seconds ago>|<type>|<info>
     *   network|<ssid>|<mac>|<dbm>|<channel>|<password>       (what the board sees)
     *   board|<device>                                        (whose board answers /0../3)
     *   street|<name>|<number>|<city>|<region>|<municipality>|<postcode>|<lat>|<lon>
     */
    private void load(Path file) throws IOException {
        long now = now();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] f = t.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                loadRecord(f, now);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
    }

    private void loadRecord(String[] f, long now) {
        switch (f[0]) {
            case "version":
                oldestVersion = Integer.parseInt(f[1]);
                currentVersion = Integer.parseInt(f[2]);
                break;
            case "config":
                chartOffset = String.valueOf(Double.parseDouble(f[1]));
                maintenancePeriod = Long.parseLong(f[2]);
                break;
            case "account": {
                Account a = new Account();
                a.id = f[1];
                a.email = f[2];
                a.password = storedPassword(f[3]);
                a.activated = f[4].equals("1");
                a.lang = Integer.parseInt(f[5]);
                a.options = Integer.parseInt(f[6]);
                accounts.put(a.id, a);
                nextUserId = Math.max(nextUserId, Integer.parseInt(a.id) + 1);
                break;
            }
            case "place": {
                Account a = need(accounts.get(f[1]), "account " + f[1]);
                a.contact = new Contact();
                a.contact.id = "c" + (nextRecordId++);
                a.contact.fname = f[2];
                a.contact.lname = f[3];
                a.contact.phone = f[4];
                a.contact.email = a.email;
                fillLocation(newLocation(a, true), f[5], f[6], f[7], f[8], f[9], f[10]);
                a.registeredHere = true;
                break;
            }
            case "device": {
                Device d = new Device();
                d.id = f[1];
                d.barcode = f[2];
                d.type = f[3];
                d.ssid = f[4];
                d.bssid = f[5];
                d.secret = f[6];
                d.imageid = d.defImage = f[7];
                d.options = d.defOptions = Integer.parseInt(f[8]);
                d.alarmMin = d.defAlarmMin = Integer.parseInt(f[9]);
                d.alarmMax = d.defAlarmMax = Integer.parseInt(f[10]);
                d.maintenanceDue = now + Long.parseLong(f[11]);
                d.online = f[12].equals("1");
                d.wifissid = f[13];
                d.wifidata = f[14];
                d.owner = dash(f[15]);
                d.nickname = dash(f[16]);
                d.barcodedev = dash(f[17]);
                if (dash(f[18]) != null) d.pending.addAll(Arrays.asList(f[18].split(",")));
                devices.put(d.id, d);
                break;
            }
            case "series": {
                Device d = need(devices.get(f[1]), "device " + f[1]);
                long every = Long.parseLong(f[2]);
                int count = Integer.parseInt(f[3]);
                String[] values = f[4].split(",");
                for (int i = 0; i < count; i++) {
                    String[] v = values[i % values.length].trim().split(":");
                    d.readings.add(new Reading(now - (count - 1 - i) * every, Double.parseDouble(v[0]),
                            v.length > 1 ? Integer.parseInt(v[1]) : 0));
                }
                break;
            }
            case "reading":
                need(devices.get(f[1]), "device " + f[1]).readings.add(
                        new Reading(now - Long.parseLong(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4])));
                break;
            case "transition": {
                Device d = need(devices.get(f[1]), "device " + f[1]);
                d.transitionSensors.add(f[2]);
                d.transitions.add(new long[]{now - Long.parseLong(f[3]), Long.parseLong(f[4])});
                break;
            }
            case "notification":
                need(devices.get(f[1]), "device " + f[1]).history.add(new Note(now - Long.parseLong(f[2]), f[3], f[4]));
                break;
            case "network": {
                Network n = new Network();
                n.ssid = f[1];
                n.mac = f[2];
                n.dbm = Integer.parseInt(f[3]);
                n.channel = Integer.parseInt(f[4]);
                n.password = f[5];
                networks.put(n.ssid, n);
                break;
            }
            case "board":
                board = need(devices.get(f[1]), "device " + f[1]);
                if (!board.wifissid.isEmpty()) {
                    boardStatus = WL_CONNECTED;
                    boardSsid = board.wifissid;
                }
                break;
            case "street": {
                Street s = new Street();
                s.name = f[1];
                s.number = f[2];
                s.city = f[3];
                s.region = f[4];
                s.municipality = f[5];
                s.postcode = f[6];
                s.lat = Double.parseDouble(f[7]);
                s.lon = Double.parseDouble(f[8]);
                streets.add(s);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    // ---------------------------------------------------------------- JSON and small helpers

    /** The reply envelope; every value is a JSON string, objects are JSON text inside a string. */
    static String envelope(int result, String smid, String... objects) {
        StringBuilder b = new StringBuilder("{\"count\":\"").append(objects.length).append("\",\"responseid\":\"")
                .append(result).append("\",\"smid\":\"").append(smid).append('"');
        for (int i = 0; i < objects.length; i++) {
            b.append(",\"objid").append(i).append("\":").append(quote(objects[i] == null ? "" : objects[i]));
        }
        return b.append('}').toString();
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Strings, numbers (a Double always with a fraction), booleans, maps, lists, null. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof String) return quote((String) v);
        if (v instanceof Boolean || v instanceof Integer || v instanceof Long) return v.toString();
        if (v instanceof Double) {
            double d = (Double) v;
            if (Double.isNaN(d) || Double.isInfinite(d)) return "null";
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.format(Locale.ROOT, "%.1f", d) : Double.toString(d);
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(quote(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v) {
                if (b.length() > 1) b.append(',');
                b.append(json(o));
            }
            return b.append(']').toString();
        }
        throw new IllegalArgumentException("no JSON for " + v.getClass());
    }

    /** A JSON string; everything outside printable ASCII is escaped, so the reply is plain ASCII. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String sm(String hexDigits) {
        return String.valueOf(Integer.parseInt(hexDigits, 16));
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = (int) Math.min((long) from + Math.max(limit, 0), list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    /** At most limit entries spread evenly over the list, first and last kept (limit <= 0: all). */
    private static <T> List<T> thin(List<T> list, int limit) {
        if (limit <= 0 || list.size() <= limit) return list;
        List<T> out = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            out.add(list.get(limit == 1 ? list.size() - 1 : (int) Math.round(i * (list.size() - 1.0) / (limit - 1))));
        }
        return out;
    }

    /** Lower case without accents, final sigma as sigma: how typed street names are compared. */
    private static String fold(String s) {
        String n = Normalizer.normalize(String.valueOf(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replace('ς', 'σ');
    }

    private static boolean has(int map, int bit) {
        return map != -1 && (map & bit) != 0;
    }

    private static int setBit(int value, int bit, boolean on) {
        return on ? value | bit : value & ~bit;
    }

    private static int num(String s, int def) {
        return (int) lnum(s, def);
    }

    private static long lnum(String s, long def) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dnum(String s, double def) {
        try {
            return Double.parseDouble(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "null" (how the app writes a Java null) and blank text count as absent. */
    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("null") ? null : s.trim();
    }

    private static String nullText(String s) {
        String t = blankToNull(s);
        return t == null ? "" : t;
    }

    private static String dash(String s) {
        return s.isEmpty() || s.equals("-") ? null : s;
    }

    private static <T> T need(T value, String what) {
        if (value == null) throw new IllegalArgumentException("no " + what + " defined before this line");
        return value;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void log(String line) {
        logLines.add(line);
        System.out.println("[standin] " + line);
    }
}
