// A stand-in for the app's backend: a small in-memory server (seeded from seed.json) for the endpoints ApiService calls.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Accounts and members (by ICE id), devices (by uuid), WeChat users, PINs and tokens are kept in
 * memory. Errors are {"error":{"message":...}}, except WeChat 401 and PIN 406 ({"message":...}).
 */
public class BackendServer {

    private final HttpServer server;
    private final Map<String, JsonObject> people = new HashMap<>();   // ICE id -> account or member
    private final Map<String, String> weChatUsers = new HashMap<>();  // WeChat code -> openid
    private final Map<String, String> weChatLinks = new HashMap<>();  // openid -> account ICE id
    private final Map<String, JsonObject> devices = new HashMap<>();  // uuid -> synced device
    private final Map<String, JsonObject> pins = new HashMap<>();     // uuid -> pending WeChat link
    private final Map<String, String> tokens = new HashMap<>();       // token -> account ICE id
    private final SecureRandom random = new SecureRandom();
    private int nextDevice = 1;

    private BackendServer(int port, String seedPath) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (String type : new String[]{"account", "member"}) {
            for (JsonElement e : seed.getAsJsonArray(type + "s")) {
                JsonObject p = e.getAsJsonObject();
                p.addProperty("type", type);
                people.put(str(p, "ice_id"), p);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("wechat_users")) {
            JsonObject w = e.getAsJsonObject();
            weChatUsers.put(str(w, "code"), str(w, "openid"));
            if (!str(w, "ice_id").isEmpty()) weChatLinks.put(str(w, "openid"), str(w, "ice_id"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = a free one) with stubs/backend/seed.json of the working directory. */
    public static BackendServer start(int port) throws IOException {
        return start(port, "stubs/backend/seed.json");
    }

    public static BackendServer start(int port, String seedPath) throws IOException {
        return new BackendServer(port, seedPath);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The account's approval of a member's sync; false when the uuid has no device. */
    public synchronized boolean approve(String uuid) {
        JsonObject d = devices.get(uuid);
        if (d == null) return false;
        d.addProperty("status", 1);
        return true;
    }

    /** The PIN a WeChat sync of this uuid sent by SMS, or null. */
    public synchronized String pin(String uuid) {
        JsonObject w = pins.get(uuid);
        return w == null ? null : str(w, "pin");
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = args.length > 1 ? start(Integer.parseInt(args[0]), args[1])
                : start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        int code = 200;
        byte[] out;
        String type = "application/json";
        try {
            if (method.equals("GET") && path.startsWith("stub/photo/")) {
                out = photo(path);
                type = "image/png";
            } else {
                Object[] r = route(method, path, ex.getRequestURI().getRawQuery(), body(ex),
                        ex.getRequestHeaders().getFirst("Authorization"));
                code = (Integer) r[0];
                out = r[1] == null ? null : r[1].toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = error(500, e.toString())[1].toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private Object[] route(String m, String path, String query, JsonObject body, String auth) throws IOException {
        String tail = path.substring(path.lastIndexOf('/') + 1);
        if (m.equals("GET") && path.equals("sync/verify_member/")) return verify(query);
        if (m.equals("POST") && path.equals("sync/devices/")) return sync(body);
        if (m.equals("POST") && path.startsWith("sync/devices/weixin/")) return weChatSync(tail, body);
        if (m.equals("GET") && path.startsWith("sync/devices/")) {
            JsonObject d = devices.get(tail);
            return d == null ? error(404, "This phone is not synced") : ok(result(d));
        }
        if (m.equals("DELETE") && path.startsWith("sync/devices/")) {
            pins.remove(tail);
            return devices.remove(tail) == null ? error(400, "This phone is not synced") : new Object[]{204, null};
        }
        if (m.equals("POST") && path.equals("sync/pincode")) return pinCode(body);
        if (m.equals("POST") && path.equals("alerts/")) return alert(body);
        if (m.equals("POST") && path.equals("login/")) return login(body);
        JsonObject account = people.get(tokens.get(auth));
        if (m.equals("GET") && path.equals("account/badges")) {
            if (account == null) return error(401, "Please log in");
            JsonObject r = new JsonObject();
            r.addProperty("alerts", account.get("alerts").getAsInt());
            r.addProperty("messages", account.get("messages").getAsInt());
            return ok(r);
        }
        if (m.equals("PUT") && path.equals("account/")) {
            if (account == null) return error(401, "Please log in");
            account.addProperty("language", str(body, "language"));
            JsonObject r = new JsonObject();
            r.addProperty("ice_id", str(account, "ice_id"));
            r.addProperty("language", str(account, "language"));
            return ok(r);
        }
        if (m.equals("POST") && path.startsWith("stub/approve/")) {
            return approve(tail) ? ok(result(devices.get(tail))) : error(404, "No such device");
        }
        if (m.equals("GET") && path.startsWith("stub/pin/")) {
            JsonObject r = new JsonObject();
            r.addProperty("pin", pin(tail));
            return r.get("pin").isJsonNull() ? error(404, "No PIN for this device") : ok(r);
        }
        return error(404, "Not found: " + m + " " + path);
    }

    /** GET sync/verify_member/?member_id=&isMobileApp=: what panic setup needs to choose a screen. */
    private Object[] verify(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String id = q.get("member_id");
        JsonObject p = people.get(id);
        if (p == null) return error(400, "This ICE ID does not exist");
        int synced = 0;
        for (JsonObject d : devices.values()) if (str(d, "ice_id").equals(id)) synced++;
        // isMobileApp=1 asks for the rule of at most three synced phones per ICE id
        if ("1".equals(q.get("isMobileApp")) && synced >= 3) return error(400, "This ICE ID is already synced to 3 phones");
        JsonObject account = owner(p);
        JsonObject r = new JsonObject();
        r.addProperty("type", str(p, "type"));
        r.addProperty("has_contacts", p.getAsJsonArray("contacts").size() > 0);
        r.add("phone", p.get("phone"));
        if (account != p) {
            JsonObject parent = new JsonObject();
            parent.addProperty("email", str(account, "email"));
            parent.addProperty("name", str(account, "full_name"));
            parent.addProperty("ispremium", account.get("premium").getAsBoolean());
            r.add("parent", parent);
        }
        r.addProperty("account_email", str(account, "email"));
        r.addProperty("account_name", str(account, "full_name"));
        return ok(r);
    }

    /** POST sync/devices/: an account with its password is synced at once, a member waits for approval. */
    private Object[] sync(JsonObject body) {
        String id = str(body, "member_id"), uuid = str(body, "uuid");
        JsonObject p = people.get(id);
        if (p == null) return error(400, "This ICE ID does not exist");
        if (uuid.isEmpty()) return error(400, "The phone has no device id");
        boolean isAccount = owner(p) == p;
        if (isAccount && !str(p, "password").equals(str(body, "password"))) return error(400, "Wrong ICE ID or password");
        if (!isAccount && !owner(p).get("premium").getAsBoolean()) return error(400, "The account has no premium plan");
        if (!isAccount && !str(owner(p), "email").equalsIgnoreCase(str(body, "email"))) return error(400, "Wrong account email");
        return ok(result(addDevice(uuid, id, isAccount ? 1 : 0, body, false)));
    }

    /** POST sync/devices/weixin/{uuid}: a WeChat user linked to the account syncs (200), another gets a PIN (201). */
    private Object[] weChatSync(String uuid, JsonObject body) {
        String openid = weChatUsers.get(str(body, "access_token"));
        if (openid == null) return message(401, "WeChat authorization failed");
        String id = str(body, "member_id");
        JsonObject p = people.get(id);
        if (p == null || owner(p) != p) return error(400, "This ICE ID is not an account");
        if (!id.equals(weChatLinks.get(openid))) {
            JsonObject w = new JsonObject();
            w.addProperty("pin", String.format("%06d", random.nextInt(1000000)));
            w.addProperty("openid", openid);
            w.addProperty("ice_id", id);
            pins.put(uuid, w);
            JsonObject r = new JsonObject();
            r.addProperty("status", 0);
            return new Object[]{201, r};
        }
        return ok(result(addDevice(uuid, id, 1, body, true)));
    }

    /** POST sync/pincode: the right PIN links the WeChat user to the account. */
    private Object[] pinCode(JsonObject body) {
        JsonObject w = pins.get(str(body, "uuid"));
        if (w == null || !str(w, "pin").equals(str(body, "pincode"))) return message(406, "Wrong verification code");
        pins.remove(str(body, "uuid"));
        weChatLinks.put(str(w, "openid"), str(w, "ice_id"));
        JsonObject r = new JsonObject();
        r.add("member", member(people.get(str(w, "ice_id"))));
        return ok(r);
    }

    /** POST alerts/: a panic needs this phone synced to the ICE id; the account counts the alert. */
    private Object[] alert(JsonObject body) {
        String id = str(body, "ice_id");
        JsonObject p = people.get(id);
        if (p == null) return error(400, "This ICE ID does not exist");
        JsonObject d = devices.get(str(body, "uuid"));
        if (str(body, "type").equals("panic") && (d == null || d.get("status").getAsInt() != 1
                || !str(d, "ice_id").equals(id))) return error(400, "This phone is not synced to this ICE ID");
        JsonObject account = owner(p);
        account.addProperty("alerts", account.get("alerts").getAsInt() + 1);
        JsonObject r = new JsonObject();
        r.add("member", member(p));
        r.add("angel", body.get("phone"));
        r.add("contacts", p.getAsJsonArray("contacts"));
        r.add("location", body.get("location"));
        return ok(r);
    }

    /** POST login/: by email or ICE id with the password, or with no password from a phone synced by WeChat. */
    private Object[] login(JsonObject body) {
        JsonObject p = people.get(str(body, "ice_id"));
        for (JsonObject o : people.values()) {
            if (body.has("email") && str(o, "email").equalsIgnoreCase(str(body, "email"))) p = o;
        }
        JsonObject device = body.has("device") ? body.getAsJsonObject("device") : new JsonObject();
        JsonObject d = devices.get(str(device, "uuid"));
        boolean ok = p != null && owner(p) == p && (body.has("password")
                ? str(p, "password").equals(str(body, "password"))
                : d != null && d.get("wechat").getAsBoolean() && d.get("status").getAsInt() == 1
                && str(d, "ice_id").equals(str(p, "ice_id")));
        if (!ok) return error(400, "Wrong email, ICE ID or password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), str(p, "ice_id"));
        JsonObject r = new JsonObject();
        r.addProperty("token", token.toString());
        return ok(r);
    }

    private JsonObject addDevice(String uuid, String id, int status, JsonObject body, boolean weChat) {
        JsonObject phone = new JsonObject();
        phone.addProperty("code", str(body, "phone_code"));
        phone.addProperty("number", str(body, "phone_number"));
        JsonObject d = new JsonObject();
        d.addProperty("ice_id", id);
        d.addProperty("status", status);
        d.add("phone", phone);
        d.addProperty("device_id", "device-" + nextDevice++);
        d.addProperty("wechat", weChat);
        devices.put(uuid, d);
        return d;
    }

    /** The SyncDeviceResult shape: status, this phone, the synced member, the account's name, the device id. */
    private JsonObject result(JsonObject d) {
        JsonObject p = people.get(str(d, "ice_id"));
        JsonObject r = new JsonObject();
        r.add("status", d.get("status"));
        r.add("phone", d.get("phone"));
        r.add("member", member(p));
        r.addProperty("account_full_name", str(owner(p), "full_name"));
        r.add("device_id", d.get("device_id"));
        return r;
    }

    private JsonObject member(JsonObject p) {
        String photo = str(p, "photo");
        JsonObject m = new JsonObject();
        m.addProperty("full_name", str(p, "full_name"));
        m.addProperty("photo", photo.isEmpty() || photo.startsWith("http") ? photo : baseUrl() + photo);
        m.addProperty("email", str(p, "email"));
        return m;
    }

    /** A member's account, or the account itself. */
    private JsonObject owner(JsonObject p) {
        return p.has("account") ? people.get(str(p, "account")) : p;
    }

    /** A plain square picture whose colour comes from its name. */
    private static byte[] photo(String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        String s = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Object[] ok(JsonObject r) {
        return new Object[]{200, r};
    }

    private static Object[] error(int code, String message) {
        JsonObject r = new JsonObject();
        r.add("error", (JsonObject) message(code, message)[1]);
        return new Object[]{code, r};
    }

    private static Object[] message(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("message", message);
        return new Object[]{code, r};
    }
}
