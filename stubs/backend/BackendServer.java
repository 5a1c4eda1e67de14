// Stand-in for the app's own backend server, which can't be had: one HTTPS server on the JDK's
// com.sun.net.httpserver with Gson, state in memory, answering the endpoints RetrofitInterface
// calls with the request fields the app sends and the response fields the app reads.
//
// Start: `mvn -B -q compile && java -cp target/classes:$(cat target/cp.txt) backend.BackendServer`
// from the project root, or new BackendServer().start() / stop() in-process. It listens on
// https://127.0.0.1:48443 (R.string.BASE_URL, res/values/server.xml).
//
// TLS: the key store server.p12 (password "backend", read from stubs/backend/server.p12 relative to
// the working directory, or from -Dbackend.keystore=<path>) holds one self-signed pair, made with
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate "2000/01/01 00:00:00"
//     -validity 47000 -dname "CN=localhost" -ext "SAN=ip:127.0.0.1,dns:localhost"
//     -storetype PKCS12 -keystore stubs/backend/server.p12 -storepass backend -keypass backend
//   keytool -exportcert -rfc -alias backend -keystore stubs/backend/server.p12 -storepass backend
//     -file src/main/res/raw/cert.pem
// and the app pins that certificate (R.raw.cert).
//
// Requests: X-Auth-Token names a session from login/signup; an unknown token, a missing one on an
// endpoint that needs a session, and a missing or wrong X-Check all get HTTP 401 (the app logs out).
// X-Check = lowercase hex HMAC-SHA256(input, session "check" key), input built as ApiClient.getChecksum
// builds it; endpoints in ApiClient.MethodsNotToChecksum carry none.
//
// Data as sent: timestamps (timeAt, updatedAt, memVal, validity) are "yyyy-MM-dd'T'HH:mm:ss.SSS" in
// UTC; lastUpdatedTs is read the same way ("" = from the start). A personal entry carries updatedAt only
// once edited or deleted, and a deleted one stays listed with deleted 1. Money is a decimal string with two
// places. A group entry (type 0) says `by` owes `to` its unsigned amount (expenses[] holds that one
// row, paidSplits both users' paid/split); a payment (type 1) says `by` paid `to` the amount; a
// clear-up is type 1 with closed=1 and closedCurrencyAmount signed from `by`'s side (positive: `by`
// was to take). -10 answers carry `time`, the lock-out's end as such a timestamp (the app shows it as
// the time to retry after). OTPs are six digits, logged on System.out and readable through lastOtp();
// no payment ever verifies (Play's confirmation can't reach this server, so check_payment keeps
// answering "not decided yet"), so only test code makes an account a member, through setMembership().
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {
    public static final int PORT = 48443;
    public static final String BASE_URL = "https://127.0.0.1:" + PORT;
    static final String KEY_STORE = "stubs/backend/server.p12";
    static final char[] KEY_STORE_PASSWORD = "backend".toCharArray();

    /** ApiClient.MethodsNotToChecksum: sent without X-Check. */
    static final Set<String> NOT_SIGNED = Set.of("email_sendotp", "get_def_vpa", "get_user_trans", "email_resotp",
            "user/loyaltyreg_ids", "user/check_loy_status", "razorpay_id", "get_refcode", "ref_prog_status",
            "get_membership_plans", "get_expenses_settl", "get_expenses_friends", "get_pers_expense", "get_persexp_icons");
    /** ApiClient.MethodChecksumBodyparams: JSON bodies, signed over their values. */
    static final Set<String> JSON_SIGNED = Set.of("block", "hands_failed", "nearby_list", "list_par_outls", "user/accs/add",
            "user/accs/updall", "user/accs/upd", "user_upd_device", "get_data", "add_expense", "add_settlement",
            "update_expense", "add_pers_expense");
    /** Endpoints the app calls before it holds a session. */
    static final Set<String> PUBLIC = Set.of("mob_ver", "mob_ver_resotp", "mob_ver_otp", "signup", "login",
            "forgot_password", "for_pass_resotp", "forgot_password_change", "app/init", "check_device_regstd",
            "user_upd_device", "app_register_ids", "app_update_reg_ids", "get_country_from_timezone", "track_events",
            "get_persexp_icons", "get_membership_plans");

    static final Pattern MOBILE = Pattern.compile("^\\+\\d{1,4}-\\d{4,12}$");
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    static final long MINUTE = 60_000L, OTP_LIFE = 10 * MINUTE, LOCK = 15 * MINUTE;
    static final int MAX_TRIES = 5;
    static final int ICONS_VERSION = 1;
    /**
     * Personal expense categories: name, category id, type (1 income, 0 expense), icon colour. The ids
     * are those of the lists the app ships (AddPersonalExpenseActivity), which it sends until it holds these.
     */
    static final String[][] ICONS = {
            {"Food", "food", "0", "#E57373"}, {"Shopping", "shopping", "0", "#BA68C8"},
            {"Transport", "transport", "0", "#64B5F6"}, {"Bills & Fees", "bills_fees", "0", "#FFB74D"},
            {"Entertainment", "entertainment", "0", "#F06292"}, {"Health", "health", "0", "#4FC3F7"},
            {"Education", "education", "0", "#7986CB"}, {"Groceries", "groceries", "0", "#AED581"},
            {"Given Loan", "given_loan", "0", "#FF8A65"}, {"Gift", "expense_gift", "0", "#9575CD"},
            {"Others", "expense_others", "0", "#90A4AE"},
            {"Salary", "salarly", "1", "#81C784"}, {"Pocket Money", "pocket_money", "1", "#DCE775"},
            {"Gift", "income_gift", "1", "#4DB6AC"}, {"Loan", "loan", "1", "#FFD54F"}, {"Others", "income_others", "1", "#A1887F"}};
    /** Membership plans: id, price (INR), validity in days, in-app product, lifetime, preselected, description. */
    static final String[][] PLANS = {
            {"membership_monthly", "99.00", "30", "0", "0", "0", "Monthly membership"},
            {"membership_yearly", "799.00", "365", "0", "0", "1", "Yearly membership"},
            {"membership_lifetime", "1999.00", "36500", "1", "1", "0", "Lifetime membership"}};

    static final Gson GSON = new Gson();
    final SecureRandom random = new SecureRandom();
    final String tokenKey = hex(16);
    final Map<String, Function<Req, Map<String, Object>>> routes = new HashMap<>();

    // State, guarded by this.
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, String> lastOtps = new HashMap<>();
    final Map<String, String> mobVerTokens = new HashMap<>();
    /** track_events received: "event_name mobile_no". */
    final List<String> events = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Entry> entries = new LinkedHashMap<>();
    final Map<String, Map<String, PersEntry>> persEntries = new HashMap<>();
    /** Play transaction ids (map_trans) -> the mobile number of the account they belong to. */
    final Map<String, String> transactions = new HashMap<>();

    HttpsServer server;
    ExecutorService executor;

    static final class Account {
        String mobile, name, email, password, mappedUserId, refCode, referredBy, country, appVers = "";
        long memValidUntil, lockedUntil;
        int failedTries;
        /** Friends added by this user: number -> nickname. */
        final Map<String, String> friends = new LinkedHashMap<>();
        /** Verified Play purchases (set by test code only): purchase token -> plan. */
        final Map<String, PlayPurchase> purchases = new LinkedHashMap<>();
    }

    static final class PlayPurchase {
        String planId;
        boolean cancelled;
    }

    static final class Session {
        String token, check, mobile;
    }

    static final class Otp {
        String code;
        long expiresAt, lockedUntil;
        int sends, attempts;
    }

    static final class Device {
        String regId, hash;
        int level;
    }

    /** A group entry, payment or clear-up between two users, seen by both. */
    static final class Entry {
        String uid, by, to, amount, currencyCode, desc, createdBy, updBy, delBy, changedBy;
        int type, closed;
        long timeAt, updatedAt;
        /** user -> {paid, split} of an expense. */
        Map<String, BigDecimal[]> splits = new LinkedHashMap<>();
        Map<String, String> closedAmounts = new TreeMap<>();
    }

    static final class PersEntry {
        String uid, amount, cat, currencyCode, dateAt, desc;
        int deleted;
        long timeAt, updatedAt;
    }

    static final class Req {
        final Map<String, List<String>> form = new TreeMap<>();
        JsonObject json = new JsonObject();
        Session session;
        Account user;
        String appVersion;

        String get(String key) {
            List<String> values = form.get(key);
            return values == null ? "" : values.get(values.size() - 1);
        }
    }

    public BackendServer() {
        routes.put("mob_ver", this::mobVer);
        routes.put("mob_ver_resotp", this::mobVer);
        routes.put("mob_ver_otp", this::mobVerOtp);
        routes.put("signup", this::signup);
        routes.put("login", this::login);
        routes.put("forgot_password", r -> passwordOtp(r, true));
        routes.put("for_pass_resotp", r -> passwordOtp(r, false));
        routes.put("forgot_password_change", this::forgotPasswordChange);
        routes.put("user_change_password", this::changePassword);
        routes.put("email_sendotp", this::emailOtp);
        routes.put("email_resotp", this::emailOtp);
        routes.put("user_logout", this::logout);
        routes.put("app/init", this::appInit);
        routes.put("check_device_regstd", this::checkDevice);
        routes.put("user_upd_device", this::updateDevice);
        routes.put("app_register_ids", this::registerIds);
        routes.put("app_update_reg_ids", this::updateRegIds);
        routes.put("app_vers_upd", this::appVersion);
        routes.put("track_events", r -> {
            // An event without a number is the signed-in user's.
            events.add(r.get("event_name") + " " + (r.get("mobile_no").isEmpty() && r.user != null ? r.user.mobile : r.get("mobile_no")));
            return ok();
        });
        routes.put("get_country_from_timezone", this::countryFromTimezone);
        routes.put("add_expenses_friend", this::addFriend);
        routes.put("get_expenses_friends", this::getFriends);
        routes.put("get_friends_names", this::getFriendsNames);
        routes.put("add_expense", this::addExpense);
        routes.put("update_expense", this::updateExpense);
        routes.put("add_settlement", this::addSettlement);
        routes.put("update_settlement", this::updateSettlement);
        routes.put("del_expenses_settl", this::deleteEntry);
        routes.put("get_expenses_settl", r -> entriesSince(r, Long.MIN_VALUE));
        routes.put("refresh_expenses_settl", this::refreshEntries);
        routes.put("get_pers_expense", this::getPersExpenses);
        routes.put("add_pers_expense", this::addPersExpense);
        routes.put("update_pers_expense", this::updatePersExpense);
        routes.put("del_pers_expense", this::deletePersExpense);
        routes.put("get_persexp_icons", this::getIcons);
        routes.put("get_refcode", r -> ok("refCode", r.user.refCode));
        routes.put("ref_prog_status", this::referralStatus);
        routes.put("get_membership_plans", this::getPlans);
        routes.put("check_payment", this::checkPayment);
        routes.put("map_trans", this::mapTransaction);
        routes.put("cancel_subs", this::cancelSubscription);
    }

    public static void main(String[] args) throws Exception {
        new BackendServer().start();
        System.out.println("Backend stand-in listening on " + BASE_URL);
    }

    public synchronized void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", KEY_STORE))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- Hooks for test code (no endpoint reaches them) ----

    /** The last OTP sent to a mobile number ("+cc-number") or an e-mail address, or null. */
    public synchronized String lastOtp(String to) {
        return lastOtps.get(to);
    }

    /** Whether an app reported the event for the number (track_events). */
    public synchronized boolean eventSeen(String eventName, String mobile) {
        return events.contains(eventName + " " + mobile);
    }

    /** Whether the session token is one the server knows (a logged-in app). */
    public synchronized boolean signedIn(String token) {
        return sessions.containsKey(token);
    }

    /** The push registration id the server holds for a device (ANDROID_ID), or null. */
    public synchronized String regId(String andrId) {
        Device d = devices.get(andrId);
        return d == null ? null : d.regId;
    }

    /** Makes the account a member until validUntil (epoch ms), as a verified purchase would. */
    public synchronized void setMembership(String mobile, long validUntil) {
        accounts.get(mobile).memValidUntil = validUntil;
    }

    /** As setMembership, paid by the verified Play purchase purchaseToken of planId. */
    public synchronized void setMembership(String mobile, long validUntil, String planId, String purchaseToken) {
        setMembership(mobile, validUntil);
        PlayPurchase purchase = new PlayPurchase();
        purchase.planId = planId;
        accounts.get(mobile).purchases.put(purchaseToken, purchase);
    }

    /** Whether the subscription paid by purchaseToken was cancelled (cancel_subs). */
    public synchronized boolean cancelled(String mobile, String purchaseToken) {
        return accounts.get(mobile).purchases.get(purchaseToken).cancelled;
    }

    /** The account a Play transaction id was mapped to (map_trans), or null. */
    public synchronized String transactionOwner(String tranid) {
        return transactions.get(tranid);
    }

    // ---- Transport ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/icons/")) {
                serveIcon(exchange, path.substring("/icons/".length()));
                return;
            }
            String method = path.substring(1), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Function<Req, Map<String, Object>> route = routes.get(method);
            int status = 404;
            Map<String, Object> answer = fail(-99, "No such endpoint.");
            if (route != null && "POST".equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    Req req = new Req();
                    status = authorize(method, exchange.getRequestHeaders(), body, req);
                    answer = status == 401 ? fail(-99, "Session expired. Please login again.")
                            : parse(method, body, req) ? route.apply(req) : fail(-99, "Malformed request.");
                }
            }
            send(exchange, status, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** 200, or 401 for an unknown session, a session-only endpoint without one, or a bad X-Check. */
    int authorize(String method, Headers headers, String body, Req req) {
        String token = headers.getFirst("X-Auth-Token");
        req.appVersion = headers.getFirst("X-Ver");
        if (token == null || token.isEmpty()) {
            return PUBLIC.contains(method) ? 200 : 401;
        }
        req.session = sessions.get(token);
        if (req.session == null) {
            return 401;
        }
        req.user = accounts.get(req.session.mobile);
        if (!NOT_SIGNED.contains(method)) {
            String check = headers.getFirst("X-Check");
            String expected;
            try {
                expected = checksum(JSON_SIGNED.contains(method) ? jsonInput(body) : formInput(body), req.session.check);
            } catch (RuntimeException e) {
                return 401;
            }
            if (check == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), check.getBytes(StandardCharsets.UTF_8))) {
                System.out.println("[backend] X-Check mismatch on " + method);
                return 401;
            }
        }
        return 200;
    }

    boolean parse(String method, String body, Req req) {
        try {
            if (body.isEmpty()) {
                return true;
            }
            if (JSON_SIGNED.contains(method)) {
                req.json = JsonParser.parseString(body).getAsJsonObject();
            } else {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    req.form.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<>()).add(decode(pair.substring(eq + 1)));
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    void serveIcon(HttpExchange exchange, String file) throws IOException {
        String colour = file.equals("invite.svg") ? "#765EE9" : null;
        for (String[] icon : ICONS) {
            colour = file.equals(iconFile(icon)) ? icon[3] : colour;
        }
        if (colour == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                + "<circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"" + colour + "\"/></svg>";
        send(exchange, 200, svg.getBytes(StandardCharsets.UTF_8), "image/svg+xml");
    }

    // ---- X-Check, as ApiClient.getChecksum builds its input and Utils.generateChecksum signs it ----

    static String checksum(String input, String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hmac(key, input)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static byte[] hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form values decoded and sorted by key; "key[]" values joined as "[x,y]". */
    static String formInput(String body) {
        if (body.isEmpty()) {
            return "";
        }
        Map<String, String> values = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(pair.substring(0, eq)), value = decode(pair.substring(eq + 1));
            values.put(key, key.endsWith("[]") && values.containsKey(key) ? values.get(key) + "," + value : value);
        }
        StringBuilder sb = new StringBuilder();
        values.forEach((key, value) -> sb.append(key.endsWith("[]") ? "[" + value + "]" : value));
        return sb.toString();
    }

    /** JSON values in sorted-key order, objects flattened, arrays of objects as "[a,b]" (org.json's reading). */
    static String jsonInput(String body) {
        if (body.isEmpty()) {
            return "";
        }
        JsonElement json = JsonParser.parseString(body);
        return json.isJsonObject() ? objectInput(json.getAsJsonObject()) : json.isJsonArray() ? arrayInput(json.getAsJsonArray()) : "";
    }

    static String objectInput(JsonObject object) {
        Map<String, String> values = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            JsonElement v = e.getValue();
            values.put(e.getKey(), v.isJsonObject() ? objectInput(v.getAsJsonObject()) : v.isJsonArray() ? arrayInput(v.getAsJsonArray())
                    : v.isJsonNull() ? "null" : v.getAsJsonPrimitive().isNumber() ? number(v.getAsString()) : v.getAsString());
        }
        return String.join("", values.values());
    }

    static String arrayInput(JsonArray array) {
        StringJoiner joined = new StringJoiner(",", "[", "]");
        for (JsonElement e : array) {
            if (!e.isJsonObject()) {
                return jsonText(array);
            }
            joined.add(objectInput(e.getAsJsonObject()));
        }
        return joined.toString();
    }

    /** A number as org.json reads it: a whole literal as an Integer or Long, any other as a Double. */
    static String number(String literal) {
        if (literal.indexOf('.') < 0) {
            try {
                return Long.toString(Long.parseLong(literal));
            } catch (NumberFormatException ignored) {
            }
        }
        return Double.valueOf(literal).toString();
    }

    /** org.json's toString of a parsed value (used for arrays that hold more than objects). */
    static String jsonText(JsonElement e) {
        if (e.isJsonNull()) {
            return "null";
        }
        if (e.isJsonArray() || e.isJsonObject()) {
            StringJoiner joined = e.isJsonArray() ? new StringJoiner(",", "[", "]") : new StringJoiner(",", "{", "}");
            if (e.isJsonArray()) {
                e.getAsJsonArray().forEach(x -> joined.add(jsonText(x)));
            } else {
                e.getAsJsonObject().entrySet().forEach(x -> joined.add(jsonText(new JsonPrimitive(x.getKey())) + ":" + jsonText(x.getValue())));
            }
            return joined.toString();
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            String n = number(p.getAsString());
            double d = Double.parseDouble(n);
            return n.indexOf('.') < 0 || d != (long) d ? n : Long.toString((long) d);
        }
        if (p.isBoolean()) {
            return p.getAsString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : p.getAsString().toCharArray()) {
            switch (c) {
                case '"': case '\\': case '/': sb.append('\\').append(c); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c <= 0x1F ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- Answers ----

    static Map<String, Object> ok(Object... fields) {
        Map<String, Object> answer = map("success", 1);
        answer.putAll(map(fields));
        return answer;
    }

    /** A JSON object from name, value pairs; null values are left out when sent. */
    static Map<String, Object> map(Object... fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            m.put((String) fields[i], fields[i + 1]);
        }
        return m;
    }

    static Map<String, Object> fail(int code, String message) {
        return map("success", code, "message", message);
    }

    static String ts(long epochMs) {
        return TS.format(Instant.ofEpochMilli(epochMs));
    }

    /** -10 with the time the lock ends. */
    static Map<String, Object> locked(long until) {
        Map<String, Object> answer = fail(-10, "No. of attempts exceeded.");
        answer.put("time", ts(until));
        return answer;
    }

    // ---- OTPs ----

    Map<String, Object> sendOtp(String purpose, String to) {
        long now = System.currentTimeMillis();
        Otp otp = otps.get(purpose + ":" + to);
        if (otp == null || otp.lockedUntil != 0 && otp.lockedUntil <= now) {
            otp = new Otp();
            otps.put(purpose + ":" + to, otp);
        }
        if (otp.lockedUntil > now) {
            return locked(otp.lockedUntil);
        }
        if (otp.sends >= MAX_TRIES) {
            otp.code = null;
            otp.lockedUntil = now + LOCK;
            return locked(otp.lockedUntil);
        }
        otp.sends++;
        otp.attempts = 0;
        otp.code = String.format("%06d", random.nextInt(1_000_000));
        otp.expiresAt = now + OTP_LIFE;
        lastOtps.put(to, otp.code);
        // No SMS is sent, though the app listens for one through the SMS Retriever. A test has to
        // broadcast the message itself, as SignUpTest does.
        System.out.println("[backend] OTP " + otp.code + " sent to " + to + " (" + purpose + ")");
        return ok();
    }

    /** null when the code is the one sent and still fresh (it is then used up); else -2 or -10. */
    Map<String, Object> checkOtp(String purpose, String to, String code) {
        long now = System.currentTimeMillis();
        Otp otp = otps.get(purpose + ":" + to);
        if (otp != null && otp.lockedUntil > now) {
            return locked(otp.lockedUntil);
        }
        if (otp == null || otp.code == null) {
            return fail(-2, "Enter a valid OTP");
        }
        if (!otp.code.equals(code) || now > otp.expiresAt) {
            if (++otp.attempts >= MAX_TRIES) {
                otp.code = null;
                otp.lockedUntil = now + LOCK;
                return locked(otp.lockedUntil);
            }
            return fail(-2, "Enter a valid OTP");
        }
        otps.remove(purpose + ":" + to);
        return null;
    }

    // ---- Accounts and sessions ----

    Map<String, Object> mobVer(Req r) {
        String mobile = r.get("mobile_no");
        if (!MOBILE.matcher(mobile).matches()) {
            return fail(-5, "Enter a valid mobile number.");
        }
        if (accounts.containsKey(mobile)) {
            return fail(-1, "Number already registered.");
        }
        return sendOtp("signup", mobile);
    }

    Map<String, Object> mobVerOtp(Req r) {
        String mobile = r.get("mobile_no");
        if (accounts.containsKey(mobile)) {
            return fail(-1, "Number already registered.");
        }
        Map<String, Object> wrong = checkOtp("signup", mobile, r.get("otp"));
        if (wrong != null) {
            return wrong;
        }
        String token = hex(16);
        mobVerTokens.put(mobile, token);
        return ok("mobVerToken", token);
    }

    Map<String, Object> signup(Req r) {
        String mobile = r.get("mobile_no");
        if (!MOBILE.matcher(mobile).matches()) {
            return fail(-99, "Enter a valid mobile number.");
        }
        if (accounts.containsKey(mobile)) {
            return fail(-1, "Number already registered.");
        }
        if (r.get("mobVerToken").isEmpty() || !r.get("mobVerToken").equals(mobVerTokens.get(mobile))) {
            return fail(-2, "Mobile number not verified.");
        }
        if (r.get("user_name").trim().isEmpty()) {
            return fail(-99, "Enter your name.");
        }
        if (r.get("password").length() < 4) {
            return fail(-99, "Minimum 4 characters required");
        }
        if (!r.get("email_id").isEmpty() && !EMAIL.matcher(r.get("email_id")).matches()) {
            return fail(-99, "Enter a valid e-mail address.");
        }
        mobVerTokens.remove(mobile);
        Account a = new Account();
        a.mobile = mobile;
        a.name = r.get("user_name").trim();
        a.email = r.get("email_id");
        a.password = r.get("password");
        a.mappedUserId = hex(8);
        a.refCode = newRefCode();
        // No membership: valid until just before the account was made.
        a.memValidUntil = System.currentTimeMillis() - 1;
        a.country = country(r.get("networkCountry"), r.get("timeZoneId"));
        for (Account referrer : accounts.values()) {
            if (referrer.refCode.equalsIgnoreCase(r.get("refBy")) || referrer.refCode.equalsIgnoreCase(r.get("intentRefBy"))) {
                a.referredBy = referrer.mobile;
            }
        }
        List<String> contacts = new ArrayList<>();
        for (Account other : accounts.values()) {
            if (other.friends.containsKey(mobile)) {
                contacts.add(other.mobile);
            }
        }
        accounts.put(mobile, a);
        registerDevice(r.get("andrId"), r.get("reg_id"));
        Session s = newSession(a);
        return ok("token", s.token, "check", s.check, "mappedUserId", a.mappedUserId, "memVal", ts(a.memValidUntil),
                "refCode", a.refCode, "locationCountry", a.country, "contacts", contacts);
    }

    Map<String, Object> login(Req r) {
        Account a = accounts.get(r.get("mobile_no"));
        long now = System.currentTimeMillis();
        if (a == null) {
            return fail(-2, "Number not registered. Please Signup.");
        }
        if (a.lockedUntil > now) {
            return locked(a.lockedUntil);
        }
        if (!a.password.equals(r.get("password"))) {
            return wrongPassword(a, -1, "Wrong Password");
        }
        a.failedTries = 0;
        String country = country(r.get("networkCountry"), r.get("timeZoneId"));
        a.country = country != null ? country : a.country;
        registerDevice(r.get("andrId"), r.get("reg_id"));
        Session s = newSession(a);
        return ok("token", s.token, "check", s.check, "mappedUserId", a.mappedUserId, "googleBillingTokens", billingTokens(a),
                "app_vers", a.appVers, "refCode", a.refCode, "memVal", ts(a.memValidUntil),
                "email_id", a.email, "email_verified", 0, "mobile_no", a.mobile, "user_name", a.name, "gender", 0,
                "locationCountry", a.country);
    }

    Map<String, Object> wrongPassword(Account a, int code, String message) {
        if (++a.failedTries >= MAX_TRIES) {
            a.failedTries = 0;
            a.lockedUntil = System.currentTimeMillis() + LOCK;
            return locked(a.lockedUntil);
        }
        return fail(code, message);
    }

    /** forgot_password (answers the e-mail on file too) and for_pass_resotp. */
    Map<String, Object> passwordOtp(Req r, boolean first) {
        Account a = accounts.get(r.get("mobile_no"));
        if (a == null) {
            return fail(-1, "Number not registered. Please Signup.");
        }
        Map<String, Object> answer = sendOtp("reset", a.mobile);
        if (first && answer.get("success").equals(1) && !a.email.isEmpty()) {
            answer.put("email_id", a.email);
        }
        return answer;
    }

    Map<String, Object> forgotPasswordChange(Req r) {
        Account a = accounts.get(r.get("mobile_no"));
        if (a == null) {
            return fail(-1, "Number not registered. Please Signup.");
        }
        if (r.get("new_pass").length() < 4) {
            return fail(-99, "Minimum 4 characters required");
        }
        Map<String, Object> wrong = checkOtp("reset", a.mobile, r.get("otp"));
        if (wrong != null) {
            return wrong;
        }
        a.password = r.get("new_pass");
        a.failedTries = 0;
        a.lockedUntil = 0;
        sessions.values().removeIf(s -> s.mobile.equals(a.mobile));
        return ok();
    }

    Map<String, Object> changePassword(Req r) {
        Account a = r.user;
        if (a.lockedUntil > System.currentTimeMillis()) {
            return locked(a.lockedUntil);
        }
        if (!a.password.equals(r.get("old_pass"))) {
            return wrongPassword(a, -1, "Incorrect Current Password");
        }
        if (r.get("new_pass").length() < 4) {
            return fail(-2, "Minimum 4 characters required");
        }
        a.failedTries = 0;
        a.password = r.get("new_pass");
        // Other sessions of the account end; this one stays.
        sessions.values().removeIf(s -> s.mobile.equals(a.mobile) && s != r.session);
        return ok();
    }

    Map<String, Object> emailOtp(Req r) {
        return r.user.email.isEmpty() ? fail(-99, "No e-mail address on file.") : sendOtp("email", r.user.email);
    }

    Map<String, Object> logout(Req r) {
        sessions.remove(r.session.token);
        devices.values().forEach(d -> d.regId = r.get("reg_id").equals(d.regId) ? null : d.regId);
        return ok();
    }

    Session newSession(Account a) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Shaped as a JWT whose payload names the user (Utils.getUserIdFromToken reads it).
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(GSON.toJson(Map.of("user_id", a.mappedUserId, "jti", hex(8))).getBytes(StandardCharsets.UTF_8));
        Session s = new Session();
        s.token = head + "." + b64.encodeToString(hmac(tokenKey, head));
        s.check = hex(16);
        s.mobile = a.mobile;
        sessions.put(s.token, s);
        return s;
    }

    String newRefCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(letters.charAt(random.nextInt(letters.length())));
            }
            if (accounts.values().stream().noneMatch(a -> a.refCode.contentEquals(code))) {
                return code.toString();
            }
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- App start and device ----

    Map<String, Object> appInit(Req r) {
        return ok("memVal", r.user == null ? null : ts(r.user.memValidUntil),
                "persExpIconsVers", ICONS_VERSION, "updNewLoyApp", -1, "updApp", -1);
    }

    Device registerDevice(String andrId, String regId) {
        Device d = devices.computeIfAbsent(andrId, k -> new Device());
        d.regId = regId.isEmpty() ? d.regId : regId;
        return d;
    }

    Map<String, Object> checkDevice(Req r) {
        Device d = devices.get(r.get("andrId"));
        return d == null || d.hash == null ? fail(-1, "Device not registered.")
                : ok("deviceDetlsHash", d.hash, "deviceDetlsLevl", d.level);
    }

    Map<String, Object> updateDevice(Req r) {
        String andrId = str(r.json, "andrId");
        if (andrId.isEmpty()) {
            return fail(-99, "Missing device id.");
        }
        Device d = registerDevice(andrId, str(r.json, "reg_id"));
        d.hash = str(r.json, "deviceDetlsHash");
        d.level = r.json.has("deviceDetlsLevl") ? r.json.get("deviceDetlsLevl").getAsInt() : 0;
        return ok();
    }

    Map<String, Object> registerIds(Req r) {
        if (r.get("reg_id").isEmpty()) {
            return fail(-99, "Missing registration id.");
        }
        registerDevice(r.get("andrId"), r.get("reg_id"));
        return ok();
    }

    Map<String, Object> updateRegIds(Req r) {
        Device d = devices.computeIfAbsent(r.get("andrId"), k -> new Device());
        if (r.get("new_reg_id").isEmpty() || d.regId != null && !d.regId.equals(r.get("old_reg_id"))) {
            return fail(-1, "Registration id does not match.");
        }
        d.regId = r.get("new_reg_id");
        return ok();
    }

    Map<String, Object> appVersion(Req r) {
        String version = r.appVersion == null || r.appVersion.isEmpty() ? r.get("old_vers") : r.appVersion;
        if (version.isEmpty()) {
            return fail(-99, "Missing app version.");
        }
        r.user.appVers = version;
        return ok();
    }

    Map<String, Object> countryFromTimezone(Req r) {
        String country = countryOfZone(r.get("timeZoneId"));
        return country == null ? fail(-1, "No country for this time zone.") : ok("country", country);
    }

    /** The SIM's network country when it is an ISO country with a currency, else the time zone's. */
    static String country(String networkCountry, String timeZoneId) {
        String cc = networkCountry.toUpperCase(Locale.ROOT);
        return Arrays.asList(Locale.getISOCountries()).contains(cc) && hasCurrency(cc) ? cc : countryOfZone(timeZoneId);
    }

    /**
     * The JDK holds no zone-to-country table, but its CLDR names carry the country of a zone named
     * after it ("India Time" for Asia/Kolkata, "Japan Time" for Asia/Tokyo), and a zone id's city is
     * the country for a city-state (Asia/Singapore, America/Panama). Other zones have no answer.
     */
    static String countryOfZone(String zoneId) {
        if (!ZoneId.getAvailableZoneIds().contains(zoneId)) {
            return null;
        }
        String generic = DateTimeFormatter.ofPattern("vvvv", Locale.ENGLISH).format(ZonedDateTime.now(ZoneId.of(zoneId)));
        String city = zoneId.substring(zoneId.lastIndexOf('/') + 1).replace('_', ' ');
        for (String cc : Locale.getISOCountries()) {
            String name = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
            if ((generic.equals(name + " Time") || city.equals(name)) && hasCurrency(cc)) {
                return cc;
            }
        }
        return null;
    }

    static boolean hasCurrency(String cc) {
        try {
            return Currency.getInstance(new Locale("", cc)) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static boolean isCurrency(String code) {
        try {
            Currency.getInstance(code);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- Friends ----

    Map<String, Object> addFriend(Req r) {
        String mobile = r.get("mobile_no"), nick = r.get("nickN").trim();
        if (!MOBILE.matcher(mobile).matches()) {
            return fail(-99, "Enter a valid mobile number.");
        }
        if (mobile.equals(r.user.mobile)) {
            return fail(-99, "That is your own number.");
        }
        r.user.friends.put(mobile, nick);
        Account friend = accounts.get(mobile);
        return ok("invited", friend == null ? 1 : 0, "userN", friend == null ? null : friend.name, "nickN", nick.isEmpty() ? null : nick);
    }

    /** Friends the user added, then everyone the user shares an entry with. */
    Map<String, Object> getFriends(Req r) {
        Set<String> ids = new LinkedHashSet<>(r.user.friends.keySet());
        for (Entry e : entries.values()) {
            if (isParty(e, r.user.mobile)) {
                ids.add(otherParty(e, r.user.mobile));
            }
        }
        List<Object> friends = new ArrayList<>();
        ids.forEach(id -> friends.add(userObj(r.user, id)));
        return ok("friends", friends);
    }

    Map<String, Object> getFriendsNames(Req r) {
        List<Object> names = new ArrayList<>();
        for (String id : r.form.getOrDefault("mobno_arr[]", List.of())) {
            names.add(userObj(r.user, id));
        }
        return ok("userNames", names);
    }

    Map<String, Object> userObj(Account me, String id) {
        Account user = accounts.get(id);
        String nick = me.friends.get(id);
        return map("user_id", id, "userN", user == null ? null : user.name, "nickN", nick == null || nick.isEmpty() ? null : nick,
                "invited", user == null ? 1 : 0);
    }

    // ---- Group entries, payments and clear-ups ----

    static boolean isParty(Entry e, String user) {
        return user.equals(e.by) || user.equals(e.to);
    }

    static String otherParty(Entry e, String user) {
        return user.equals(e.by) ? e.to : e.by;
    }

    /** updatedAt only once the entry was edited or deleted: the app marks a row that has one as changed. */
    Map<String, Object> entryJson(Entry e) {
        Map<String, Object> m = map("uid", e.uid, "type", e.type, "closed", e.closed, "by", e.by, "to", e.to, "amount", e.amount,
                "currencyCode", e.currencyCode, "desc", e.desc, "timeAt", ts(e.timeAt), "updatedAt", e.updatedAt == e.timeAt ? null : ts(e.updatedAt),
                "createdBy", e.createdBy, "updBy", e.updBy, "delBy", e.delBy);
        m.put("expenses", e.type == 0 ? List.of(Map.of("amount", e.amount, "by", e.by, "to", e.to)) : List.of());
        List<Object> splits = new ArrayList<>();
        e.splits.forEach((user, ps) -> splits.add(Map.of("user_id", user, "paidAm", ps[0].toPlainString(), "splitAm", ps[1].toPlainString())));
        m.put("paidSplits", splits);
        if (e.closed == 1) {
            List<Object> closed = new ArrayList<>();
            e.closedAmounts.forEach((currency, amount) -> closed.add(Map.of("currencyCode", currency, "amount", amount)));
            m.put("closedCurrencyAmount", closed);
        }
        return m;
    }

    /** Money as two-place decimal, or null when it is not one ("1,234.5" reads as 1234.50). */
    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.replace(",", "").trim()).setScale(2, RoundingMode.UNNECESSARY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Sets an expense's splits from the requester's own (paid, split) and the other user's; the
     * entry then says who owes whom the difference. null when it worked, else the reason.
     */
    static String setSplits(Entry e, String me, JsonObject own, String other, JsonObject theirs) {
        BigDecimal[] mine = {money(str(own, "paidAm")), money(str(own, "splitAm"))};
        BigDecimal[] his = {money(str(theirs, "paidAm")), money(str(theirs, "splitAm"))};
        for (BigDecimal d : new BigDecimal[]{mine[0], mine[1], his[0], his[1]}) {
            if (d == null || d.signum() < 0) {
                return "Enter valid amounts.";
            }
        }
        BigDecimal total = mine[0].add(his[0]);
        if (total.signum() <= 0 || total.compareTo(mine[1].add(his[1])) != 0) {
            return "Paid and split amounts must add up to the same total.";
        }
        BigDecimal owedToMe = mine[0].subtract(mine[1]);
        e.splits = new LinkedHashMap<>();
        e.splits.put(me, mine);
        e.splits.put(other, his);
        e.by = owedToMe.signum() >= 0 ? other : me;
        e.to = owedToMe.signum() >= 0 ? me : other;
        e.amount = owedToMe.abs().toPlainString();
        return null;
    }

    Entry newEntry(Req r, String uid, int type) {
        Entry e = new Entry();
        e.uid = uid;
        e.type = type;
        e.desc = str(r.json, "desc");
        e.createdBy = e.changedBy = r.user.mobile;
        e.timeAt = e.updatedAt = System.currentTimeMillis();
        return e;
    }

    /** Marks a change by user; updatedAt only grows, so a refresh since the last change sees it. */
    static void touch(Entry e, String user) {
        e.changedBy = user;
        e.updatedAt = Math.max(System.currentTimeMillis(), e.updatedAt + 1);
    }

    Map<String, Object> addExpense(Req r) {
        String uid = str(r.json, "uid"), me = r.user.mobile;
        JsonArray others = r.json.has("paidSplits") ? r.json.getAsJsonArray("paidSplits") : new JsonArray();
        if (uid.isEmpty() || entries.containsKey(uid)) {
            return fail(-99, "Entry id missing or already used.");
        }
        if (!isCurrency(str(r.json, "currencyCode"))) {
            return fail(-99, "Unknown currency.");
        }
        if (!r.json.has("userSplit") || others.size() != 1) {
            return fail(-99, "An expense is split with one other user.");
        }
        String other = str(others.get(0).getAsJsonObject(), "user_id");
        if (!MOBILE.matcher(other).matches() || other.equals(me)) {
            return fail(-99, "Enter a valid mobile number.");
        }
        Entry e = newEntry(r, uid, 0);
        e.currencyCode = str(r.json, "currencyCode");
        String error = setSplits(e, me, r.json.getAsJsonObject("userSplit"), other, others.get(0).getAsJsonObject());
        if (error != null) {
            return fail(-99, error);
        }
        entries.put(uid, e);
        return ok("expenses", List.of(Map.of("amount", e.amount, "by", e.by, "to", e.to)));
    }

    /** Changes only the fields sent; a deleted entry comes back unchanged with its delBy. */
    Map<String, Object> updateExpense(Req r) {
        String me = r.user.mobile;
        Entry e = entries.get(str(r.json, "uid"));
        if (e == null || e.type != 0 || !isParty(e, me)) {
            return fail(-99, "Entry not found.");
        }
        if (e.delBy == null) {
            if (r.json.has("currencyCode") && !isCurrency(str(r.json, "currencyCode"))) {
                return fail(-99, "Unknown currency.");
            }
            if (r.json.has("userSplit")) {
                JsonArray others = r.json.getAsJsonArray("paidSplits");
                String other = otherParty(e, me);
                if (others == null || others.size() != 1 || !other.equals(str(others.get(0).getAsJsonObject(), "user_id"))) {
                    return fail(-99, "The entry is split with " + other + ".");
                }
                String error = setSplits(e, me, r.json.getAsJsonObject("userSplit"), other, others.get(0).getAsJsonObject());
                if (error != null) {
                    return fail(-99, error);
                }
            }
            e.currencyCode = r.json.has("currencyCode") ? str(r.json, "currencyCode") : e.currencyCode;
            e.desc = r.json.has("desc") ? str(r.json, "desc") : e.desc;
            e.updBy = me;
            touch(e, me);
        }
        return ok("expenseSettleObj", entryJson(e));
    }

    /**
     * A payment (closed=0): the requester's own side of to/by is sent blank. A clear-up (closed=1)
     * is refused with -1 while the pair has more entries made or changed after the client's
     * lastUpdatedTs than the client counts (totIdsAfterRefreshTs: its rows with that user whose
     * timeAt or updatedAt is later), i.e. one it hasn't fetched.
     */
    Map<String, Object> addSettlement(Req r) {
        String uid = str(r.json, "uid"), me = r.user.mobile, to = str(r.json, "to"), by = str(r.json, "by");
        if (uid.isEmpty() || entries.containsKey(uid)) {
            return fail(-99, "Entry id missing or already used.");
        }
        if (to.isEmpty() == by.isEmpty()) {
            return fail(-99, "A payment is between you and one other user.");
        }
        String other = to.isEmpty() ? by : to;
        if (!MOBILE.matcher(other).matches() || other.equals(me)) {
            return fail(-99, "Enter a valid mobile number.");
        }
        Entry e = newEntry(r, uid, 1);
        e.to = to.isEmpty() ? me : to;
        e.by = by.isEmpty() ? me : by;
        if (r.json.has("closed") && r.json.get("closed").getAsInt() == 1) {
            Long since = parseTs(str(r.json, "lastUpdatedTs"));
            if (since == null) {
                return fail(-99, "Invalid lastUpdatedTs.");
            }
            long changed = entries.values().stream().filter(x -> isParty(x, me) && isParty(x, other) && x.updatedAt > since).count();
            if (changed > (r.json.has("totIdsAfterRefreshTs") ? r.json.get("totIdsAfterRefreshTs").getAsInt() : 0)) {
                return fail(-1, "Entries changed since your last refresh.");
            }
            JsonObject amounts = r.json.has("closedCurrencyAmount") ? r.json.getAsJsonObject("closedCurrencyAmount") : new JsonObject();
            for (Map.Entry<String, JsonElement> a : amounts.entrySet()) {
                BigDecimal amount = money(a.getValue().getAsString());
                if (!isCurrency(a.getKey()) || amount == null) {
                    return fail(-99, "Invalid closing amount.");
                }
                // Kept from by's side; the requester sent its own.
                e.closedAmounts.put(a.getKey(), (me.equals(e.by) ? amount : amount.negate()).toPlainString());
            }
            e.closed = 1;
            e.amount = "0.00";
        } else {
            BigDecimal amount = money(str(r.json, "amount"));
            if (amount == null || amount.signum() <= 0) {
                return fail(-99, "Enter a valid amount.");
            }
            if (!isCurrency(str(r.json, "currencyCode"))) {
                return fail(-99, "Unknown currency.");
            }
            e.amount = amount.toPlainString();
            e.currencyCode = str(r.json, "currencyCode");
        }
        entries.put(uid, e);
        return ok();
    }

    /** Blank fields stay as they are; to/by, when sent, name the other user on one side. */
    Map<String, Object> updateSettlement(Req r) {
        String me = r.user.mobile, to = r.get("to"), by = r.get("by");
        Entry e = entries.get(r.get("uid"));
        if (e == null || e.type != 1 || e.closed == 1 || !isParty(e, me)) {
            return fail(-99, "Entry not found.");
        }
        if (e.delBy == null) {
            BigDecimal amount = money(r.get("amount"));
            if (!(to.isEmpty() && by.isEmpty()) && (to.isEmpty() == by.isEmpty() || !otherParty(e, me).equals(to.isEmpty() ? by : to))) {
                return fail(-99, "The payment is with " + otherParty(e, me) + ".");
            }
            if (!r.get("amount").isEmpty() && (amount == null || amount.signum() <= 0)) {
                return fail(-99, "Enter a valid amount.");
            }
            if (!r.get("currencyCode").isEmpty() && !isCurrency(r.get("currencyCode"))) {
                return fail(-99, "Unknown currency.");
            }
            if (!(to.isEmpty() && by.isEmpty())) {
                e.to = to.isEmpty() ? me : to;
                e.by = by.isEmpty() ? me : by;
            }
            e.amount = r.get("amount").isEmpty() ? e.amount : amount.toPlainString();
            e.currencyCode = r.get("currencyCode").isEmpty() ? e.currencyCode : r.get("currencyCode");
            e.desc = r.get("desc").isEmpty() ? e.desc : r.get("desc");
            e.updBy = me;
            touch(e, me);
        }
        return ok("expenseSettleObj", entryJson(e));
    }

    Map<String, Object> deleteEntry(Req r) {
        Entry e = entries.get(r.get("uid"));
        if (e == null || !isParty(e, r.user.mobile)) {
            return fail(-99, "Entry not found.");
        }
        if (e.delBy == null) {
            e.delBy = r.user.mobile;
            touch(e, r.user.mobile);
        }
        return ok("expenseSettleObj", entryJson(e));
    }

    Map<String, Object> refreshEntries(Req r) {
        Long since = parseTs(r.get("lastUpdatedTs"));
        return since == null ? fail(-99, "Invalid lastUpdatedTs.") : entriesSince(r, since);
    }

    /** The user's entries changed at or after since; -1 when there are none. */
    Map<String, Object> entriesSince(Req r, long since) {
        List<Object> list = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (isParty(e, r.user.mobile) && e.updatedAt >= since) {
                list.add(entryJson(e));
            }
        }
        return list.isEmpty() ? fail(-1, "No entries.") : ok("expenses_settl", list);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss[.SSS]" read as UTC, as the app reads it; "" is the beginning; null if unreadable. */
    static Long parseTs(String ts) {
        try {
            return ts.isEmpty() ? Long.MIN_VALUE : LocalDateTime.parse(ts.replace("Z", "")).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- Personal entries ----

    static String[] icon(String cat) {
        for (String[] icon : ICONS) {
            if (icon[1].equals(cat)) {
                return icon;
            }
        }
        return null;
    }

    static String iconFile(String[] icon) {
        return icon[1] + ".svg";
    }

    /** null when the entry's fields make a valid entry, else the reason. */
    static String checkPersEntry(PersEntry p) {
        String[] icon = icon(p.cat);
        BigDecimal amount = money(p.amount);
        if (icon == null) {
            return "Unknown category.";
        }
        if (amount == null || amount.signum() == 0 || (amount.signum() > 0) != icon[2].equals("1")) {
            return "Enter a valid amount: incomes are positive, expenses negative.";
        }
        if (!isCurrency(p.currencyCode)) {
            return "Unknown currency.";
        }
        try {
            LocalDate.parse(p.dateAt);
            return null;
        } catch (RuntimeException e) {
            return "Enter a valid date.";
        }
    }

    Map<String, Object> persJson(PersEntry p) {
        String[] icon = icon(p.cat);
        return map("amount", p.amount, "cat", p.cat, "catName", icon[0], "catUrl", BASE_URL + "/icons/" + iconFile(icon),
                "currencyCode", p.currencyCode, "dateAt", p.dateAt, "deleted", p.deleted, "desc", p.desc,
                "timeAt", ts(p.timeAt), "uid", p.uid, "updatedAt", p.updatedAt == 0 ? null : ts(p.updatedAt));
    }

    Map<String, Object> getPersExpenses(Req r) {
        List<Object> list = new ArrayList<>();
        for (PersEntry p : persEntries.getOrDefault(r.user.mobile, Map.of()).values()) {
            list.add(persJson(p));
        }
        return list.isEmpty() ? fail(-1, "No entries.") : ok("pers_expenses", list);
    }

    Map<String, Object> addPersExpense(Req r) {
        Map<String, PersEntry> mine = persEntries.computeIfAbsent(r.user.mobile, k -> new LinkedHashMap<>());
        PersEntry p = new PersEntry();
        p.uid = str(r.json, "uid");
        p.cat = str(r.json, "cat");
        p.amount = money(str(r.json, "amount")) == null ? str(r.json, "amount") : money(str(r.json, "amount")).toPlainString();
        p.currencyCode = str(r.json, "currencyCode");
        p.dateAt = str(r.json, "dateAt");
        p.desc = str(r.json, "desc");
        p.timeAt = System.currentTimeMillis();
        String error = p.uid.isEmpty() || mine.containsKey(p.uid) ? "Entry id missing or already used." : checkPersEntry(p);
        if (error != null) {
            return fail(-99, error);
        }
        mine.put(p.uid, p);
        return ok();
    }

    Map<String, Object> updatePersExpense(Req r) {
        PersEntry p = persEntries.getOrDefault(r.user.mobile, Map.of()).get(r.get("uid"));
        if (p == null || p.deleted == 1) {
            return fail(-99, "Entry not found.");
        }
        PersEntry changed = new PersEntry();
        changed.cat = r.get("cat").isEmpty() ? p.cat : r.get("cat");
        changed.amount = r.get("amount").isEmpty() ? p.amount : r.get("amount");
        changed.currencyCode = r.get("currencyCode").isEmpty() ? p.currencyCode : r.get("currencyCode");
        changed.dateAt = r.get("dateAt").isEmpty() ? p.dateAt : r.get("dateAt");
        String error = checkPersEntry(changed);
        if (error != null) {
            return fail(-99, error);
        }
        p.cat = changed.cat;
        p.amount = money(changed.amount).toPlainString();
        p.currencyCode = changed.currencyCode;
        p.dateAt = changed.dateAt;
        p.desc = r.get("desc").isEmpty() ? p.desc : r.get("desc");
        p.updatedAt = System.currentTimeMillis();
        return ok();
    }

    Map<String, Object> deletePersExpense(Req r) {
        PersEntry p = persEntries.getOrDefault(r.user.mobile, Map.of()).get(r.get("uid"));
        if (p == null) {
            return fail(-99, "Entry not found.");
        }
        p.deleted = 1;
        p.updatedAt = System.currentTimeMillis();
        return ok();
    }

    Map<String, Object> getIcons(Req r) {
        List<Object> list = new ArrayList<>();
        for (String[] icon : ICONS) {
            list.add(Map.of("name", icon[0], "url", BASE_URL + "/icons/" + iconFile(icon), "type", Integer.parseInt(icon[2]),
                    "checked", false, "cat", List.of(icon[1])));
        }
        return ok("iconUrlsList", list, "persExpIconsVers", ICONS_VERSION);
    }

    // ---- Referrals and membership ----

    Map<String, Object> referralStatus(Req r) {
        long joined = accounts.values().stream().filter(a -> r.user.mobile.equals(a.referredBy)).count();
        return ok("status", 1, "title", "Invite your friends",
                "shareMsg", "Split expenses with me. Use my referral code " + r.user.refCode + " when you sign up.",
                "desc", "<p>Share your code <b>" + r.user.refCode + "</b>. Friends who joined with it: <b>" + joined + "</b>.</p>",
                "tnc", "The code counts when it is entered at sign-up.", "imgUrl", BASE_URL + "/icons/invite.svg");
    }

    Map<String, Object> getPlans(Req r) {
        List<Object> plans = new ArrayList<>();
        for (String[] p : PLANS) {
            plans.add(Map.of("planId", p[0], "price", p[1], "priceCurrencyCode", "INR", "valPeriod", p[2],
                    "isInAppProduct", Integer.parseInt(p[3]), "isLifetimePlan", Integer.parseInt(p[4]),
                    "preSelected", Integer.parseInt(p[5]), "desc", p[6]));
        }
        return ok("membershipPlans", plans);
    }

    static String[] plan(String planId) {
        return Arrays.stream(PLANS).filter(p -> p[0].equals(planId)).findFirst().orElse(null);
    }

    /** The account's verified purchases as login sends them (googleBillingTokens). */
    static List<Object> billingTokens(Account a) {
        List<Object> tokens = new ArrayList<>();
        a.purchases.forEach((token, p) -> tokens.add(Map.of("isLifetimePlan", Integer.parseInt(plan(p.planId)[4]),
                "token", token, "valPeriod", plan(p.planId)[2])));
        return tokens;
    }

    /**
     * A purchase is verified when Play confirms it to the server, which can't happen here: status -1
     * (not decided yet), so the app asks again until its retries run out.
     */
    Map<String, Object> checkPayment(Req r) {
        if (plan(r.get("membershipPlanId")) == null) {
            return fail(-99, "Unknown membership plan.");
        }
        Map<String, Object> answer = ok("status", -1, "validity", ts(r.user.memValidUntil));
        answer.put("message", "Waiting for the payment's confirmation.");
        return answer;
    }

    /** Ties a Play transaction id (32 hex characters the app makes before a purchase) to this account. */
    Map<String, Object> mapTransaction(Req r) {
        String tranid = r.get("mappedTranid");
        if (!tranid.matches("[0-9a-f]{32}")) {
            return fail(-99, "Malformed transaction id.");
        }
        String owner = transactions.putIfAbsent(tranid, r.user.mobile);
        if (owner != null && !owner.equals(r.user.mobile)) {
            return fail(-99, "Transaction belongs to another account.");
        }
        return ok();
    }

    /** Stops the renewal of a subscription of this account (token = its purchase token). */
    Map<String, Object> cancelSubscription(Req r) {
        PlayPurchase purchase = r.user.purchases.get(r.get("token"));
        if (purchase == null || purchase.cancelled || !purchase.planId.equals(r.get("planId"))
                || plan(purchase.planId)[3].equals("1")) {
            return fail(-99, "No active subscription found.");
        }
        purchase.cancelled = true;
        return ok("message", "Subscription cancelled.");
    }
}
