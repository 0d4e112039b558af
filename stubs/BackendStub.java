// Stand-in for the app's backend server (which can't be had here): a small, real HTTP server
// on 127.0.0.1 speaking the JSON API the app's Api class calls, with all state in memory.
// SMS arrivals, USDT transfers and Google Play confirmations happen only through the test hooks.
// Standalone: java net.zalveno.stubs.BackendStub [port] [--no-demo]
package net.zalveno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.*;

public final class BackendStub {
    private static BackendStub current;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final Pattern ORDER_QUERY = Pattern.compile("(?:^|&)order=([^&]*)");

    private static final class User {
        int id; String email; byte[] salt, hash; long cents;
        final List<JSONObject> ledger = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
    }
    private static final class Product { int id, available; String name; double price; }
    private static final class Order { JSONObject json; String phone; final List<JSONObject> sms = new ArrayList<>(); }
    private static final class Payment { String id, address, status = "waiting"; long cents, expires; }

    /** An error answer: status and {"error": message}. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();        // by email
    private final Map<String, String> sessions = new HashMap<>();   // token -> email
    private final Map<String, Order> phones = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, Object> requests = new HashMap<>();   // requestKey() -> order/payment
    private final Set<String> paidPayments = new HashSet<>();
    private final Map<String, String> paidPlayTokens = new HashMap<>(); // token -> product id
    private final Set<String> creditedPlayTokens = new HashSet<>();
    private final Set<String> deletionRequests = new HashSet<>();
    private int nextUserId = 1, nextOrderId = 1, nextSmsId = 1;

    private BackendStub(int port) throws Exception {
        JSONArray items = new JSONObject(Files.readString(Path.of("stubs/catalog.json"))).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Product p = new Product();
            p.id = o.getInt("id"); p.name = o.getString("name");
            p.price = o.getDouble("price"); p.available = o.getInt("available");
            products.put(p.id, p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port), first stopping one already running in this JVM. */
    public static synchronized BackendStub start(int port) {
        if (current != null) current.stop();
        try {
            current = new BackendStub(port);
        } catch (Exception e) {
            throw new IllegalStateException("Backend stub could not start on port " + port + ": " + e, e);
        }
        return current;
    }

    public void stop() {
        server.stop(0);
        synchronized (BackendStub.class) { if (current == this) current = null; }
    }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        if (!Arrays.asList(args).contains("--no-demo")) stub.seedUser("demo@zalveno.test", "demo1234", 20);
        System.out.println("Backend stub listening on http://127.0.0.1:" + stub.port() + "/");
    }

    // Test hooks (same lock as the handlers)
    public synchronized void deliverSms(String phone, String sender, String content) {
        Order o = phones.get(phone);
        if (o == null) throw new IllegalArgumentException("No order holds the number " + phone);
        o.sms.add(obj("id", nextSmsId++, "sender", sender, "content", content, "received_at", now(0), "phone", phone));
    }

    /** The USDT transfer has arrived; payment/check will now credit it. */
    public synchronized void markPaymentPaid(String paymentId) { paidPayments.add(paymentId); }

    /** The id of the user's newest USDT payment, for markPaymentPaid. */
    public synchronized String lastPaymentId(String email) {
        User u = users.get(normEmail(email));
        if (u == null || u.payments.isEmpty()) throw new IllegalArgumentException("No payment of " + email);
        return u.payments.get(u.payments.size() - 1).id;
    }

    public synchronized void markPlayTokenPaid(String token, String productId) { paidPlayTokens.put(token, productId); }

    /** Creates the user, or resets the password and balance of an existing one. */
    public synchronized void seedUser(String email, String password, double balance) {
        User u = users.get(normEmail(email));
        if (u == null) u = newUser(email);
        setPassword(u, password);
        u.cents = Math.round(balance * 100);
    }

    public synchronized boolean deletionRequested(String email) { return deletionRequests.contains(normEmail(email)); }

    public synchronized double balance(String email) {
        User u = users.get(normEmail(email));
        if (u == null) throw new IllegalArgumentException("No user " + email);
        return u.cents / 100.0;
    }

    public synchronized void expireSessions() { sessions.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { answer = route(ex, raw); }
        } catch (Fail f) {
            code = f.code;
            answer = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            answer = obj("error", "Server error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(HttpExchange ex, String raw) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", "").trim();
        JSONObject body = method.equals("POST") && !raw.isBlank() ? parse(raw) : new JSONObject();
        switch (method + " " + path) {
            case "GET catalog": return catalog();
            case "POST register": return register(body);
            case "POST login": return login(body);
            case "GET me": return token == null ? new JSONObject() : obj("user", userJson(session(token)));
            case "POST logout": if (token != null) sessions.remove(token); return new JSONObject();
            case "GET orders": return obj("items", newestFirst(session(token).orders, o -> o.json));
            case "GET sms": return sms(session(token), ex.getRequestURI().getRawQuery());
            case "POST purchase": return purchase(session(token), body);
            case "GET wallet": return wallet(session(token));
            case "POST payment/create": return createPayment(session(token), body);
            case "POST payment/check": return checkPayment(session(token), body);
            case "POST play/verify": return playVerify(session(token), body);
            case "POST account/deletion": return deletion(session(token), body);
            default: throw new Fail(404, "Not found.");
        }
    }

    private User session(String token) {
        User u = token == null ? null : users.get(sessions.get(token));
        if (u == null) throw new Fail(401, "Sign in first.");
        return u;
    }

    private JSONObject catalog() {
        JSONArray items = new JSONArray();
        for (Product p : products.values())
            items.put(obj("id", p.id, "name", p.name, "price", p.price, "available", p.available));
        return obj("items", items);
    }

    private JSONObject register(JSONObject body) {
        if (!agreed(body)) throw new Fail(400, "Please accept the user agreement.");
        String email = normEmail(str(body, "email")), password = str(body, "password");
        if (email.isEmpty() || password.isBlank()) throw new Fail(400, "Enter your email and password.");
        if (users.containsKey(email)) throw new Fail(409, "This email is already registered.");
        User u = newUser(email);
        setPassword(u, password);
        return signedIn(u);
    }

    private JSONObject login(JSONObject body) {
        User u = users.get(normEmail(str(body, "email")));
        if (u == null || !passwordOk(u, str(body, "password"))) throw new Fail(403, "Wrong email or password.");
        return signedIn(u);
    }

    private JSONObject sms(User u, String query) {
        Matcher m = ORDER_QUERY.matcher(query == null ? "" : query);
        if (!m.find()) throw new Fail(400, "Missing order.");
        String id = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).trim();
        for (Order o : u.orders)
            if (String.valueOf(o.json.opt("id")).equals(id)) return obj("items", newestFirst(o.sms, s -> s));
        throw new Fail(404, "Order not found.");
    }

    private JSONObject purchase(User u, JSONObject body) {
        String requestKey = requestKey("order", u, body);
        if (requests.get(requestKey) instanceof Order done) return obj("order", done.json);
        if (!agreed(body)) throw new Fail(400, "Please accept the user agreement.");
        Product p = products.get(body.optInt("project_id", -1));
        if (p == null) throw new Fail(404, "Unknown product.");
        if (p.available <= 0) throw new Fail(409, "Out of stock.");
        long price = Math.round(p.price * 100); // the catalogue price; the client's "price" is not trusted
        if (u.cents < price) throw new Fail(402, "Insufficient balance.");
        u.cents -= price;
        p.available--;
        u.ledger.add(obj("label", "购买号码", "amount", -price));
        Order o = new Order();
        o.phone = newPhone();
        o.json = obj("id", nextOrderId++, "status", "complete", "phone", o.phone, "project_id", p.id,
                "project_name", p.name, "expires_at", now(20 * 60));
        u.orders.add(o);
        phones.put(o.phone, o);
        if (requestKey != null) requests.put(requestKey, o);
        return obj("order", o.json);
    }

    private JSONObject wallet(User u) {
        return obj("balance", u.cents / 100.0, "enabled", true,
                "payments", newestFirst(u.payments, BackendStub::paymentJson), "ledger", newestFirst(u.ledger, l -> l));
    }

    private JSONObject createPayment(User u, JSONObject body) {
        String requestKey = requestKey("payment", u, body);
        if (requests.get(requestKey) instanceof Payment done) return obj("payment", paymentJson(done));
        double amount = body.optDouble("amount", Double.NaN);
        if (!(amount >= 5 && amount <= 500)) throw new Fail(400, "The amount must be between 5 and 500 USDT.");
        Payment p = new Payment();
        StringBuilder address = new StringBuilder("T"); // a made-up TRC20-style address
        for (int i = 0; i < 33; i++) address.append(BASE58.charAt(RANDOM.nextInt(BASE58.length())));
        p.id = "pay_" + randomHex(8); p.cents = Math.round(amount * 100);
        p.address = address.toString(); p.expires = System.currentTimeMillis() / 1000 + 30 * 60;
        payments.put(p.id, p);
        u.payments.add(p);
        if (requestKey != null) requests.put(requestKey, p);
        return obj("payment", paymentJson(p));
    }

    private JSONObject checkPayment(User u, JSONObject body) {
        Payment p = payments.get(str(body, "id"));
        if (p == null || !u.payments.contains(p)) throw new Fail(404, "Payment not found.");
        if (paidPayments.contains(p.id) && !p.status.equals("paid")) {
            p.status = "paid";
            u.cents += p.cents;
            u.ledger.add(obj("label", "USDT 充值", "amount", p.cents));
        }
        return obj("payment", paymentJson(p));
    }

    private JSONObject playVerify(User u, JSONObject body) {
        String productId = str(body, "product_id"), token = str(body, "purchase_token");
        int dollars = switch (productId) {
            case "zalveno_credit_5" -> 5;
            case "zalveno_credit_10" -> 10;
            case "zalveno_credit_25" -> 25;
            case "zalveno_credit_50" -> 50;
            default -> throw new Fail(400, "Unknown product.");
        };
        if (!productId.equals(paidPlayTokens.get(token))) throw new Fail(402, "Google Play purchase not confirmed.");
        boolean credited = creditedPlayTokens.add(token);
        if (credited) {
            long cents = (dollars + dollars / 10) * 100L;
            u.cents += cents;
            u.ledger.add(obj("label", "Google Play 充值", "amount", cents));
        }
        return obj("credited", credited, "balance", u.cents / 100.0);
    }

    private JSONObject deletion(User u, JSONObject body) {
        if (!passwordOk(u, str(body, "password"))) throw new Fail(403, "Wrong password.");
        deletionRequests.add(u.email);
        return obj("requested", true);
    }

    private JSONObject signedIn(User u) {
        String token = randomHex(32);
        sessions.put(token, u.email);
        return obj("user", userJson(u), "token", token);
    }

    private static JSONObject userJson(User u) {
        return obj("id", u.id, "email", u.email, "balance", u.cents / 100.0);
    }

    private static JSONObject paymentJson(Payment p) {
        return obj("id", p.id, "amount", p.cents / 100.0, "status", p.status, "network", "TRC20",
                "pay_amount", String.format(Locale.ROOT, "%.6f", p.cents / 100.0),
                "address", p.address, "expires", p.expires);
    }

    private static <T> JSONArray newestFirst(List<T> list, Function<T, JSONObject> toJson) {
        JSONArray a = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) a.put(toJson.apply(list.get(i)));
        return a;
    }

    // Android's org.json (used in tests) has a checked JSONException, Maven's an unchecked one.
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject parse(String raw) {
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            throw new Fail(400, "Malformed request.");
        }
    }

    /** Where a repeated request_id finds its first answer; null without a request_id. */
    private static String requestKey(String kind, User u, JSONObject body) {
        String id = str(body, "request_id");
        return id.isEmpty() ? null : kind + "\n" + u.email + "\n" + id;
    }

    private User newUser(String email) {
        User u = new User();
        u.id = nextUserId++; u.email = normEmail(email);
        users.put(u.email, u);
        return u;
    }

    private String newPhone() {
        String phone;
        do {
            StringBuilder b = new StringBuilder("+1").append(2 + RANDOM.nextInt(8)); // US numbers: no leading 0/1
            for (int i = 0; i < 9; i++) b.append(RANDOM.nextInt(10));
            phone = b.toString();
        } while (phones.containsKey(phone));
        return phone;
    }

    private static void setPassword(User u, String password) {
        u.salt = new byte[16];
        RANDOM.nextBytes(u.salt);
        u.hash = pbkdf2(password, u.salt);
    }

    private static boolean passwordOk(User u, String password) {
        return MessageDigest.isEqual(u.hash, pbkdf2(password, u.salt));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ISO-8601 with offset, always with seconds, e.g. 2025-01-01T10:20:00Z. */
    private static String now(int plusMinutes) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(plusMinutes).withNano(0));
    }

    private static boolean agreed(JSONObject body) {
        Object a = body.opt("agreement");
        return Boolean.TRUE.equals(a) || "true".equals(a);
    }

    /** A body field as text; "" when absent or null. */
    private static String str(JSONObject body, String key) {
        Object v = body.opt(key);
        return v == null || JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    private static String normEmail(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
