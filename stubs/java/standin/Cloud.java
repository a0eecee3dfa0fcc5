/*
 * Stand-in for the SDK's cloud, whose server can't be had here: a small HTTP server on 127.0.0.1
 * that answers the form-encoded POSTs of com.fenraRio and the login calls of the libbee stand-in
 * (LibBee), keeping users and devices in memory. Each device change goes to that user's
 * logged-in LibBee instances as a service-manager event. Social login is a sign-in service and is
 * only stood in for: the user of a type and id is made on its first login.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cloud {
    public static final int REGISTERED = 1235;
    public static final int RESET_SENT = 1200;
    public static final int LOGGED_IN = 1210;
    public static final int USER_INFO = 1220;
    public static final int DEVICE_LIST = 1232;
    public static final int DEVICE_ADDED = 1231;
    public static final int DEVICE_REMOVED = 1234;
    public static final int DEVICE_EDITED = 1213;
    public static final int TAKEN = 1236;
    public static final int NOT_FOUND = 1238;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String apiKey;
    private final String apiSecret;
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();

    private static final class User {
        final String uid = randomHex(8);
        final long regTime = System.currentTimeMillis() / 1000;
        String username;
        String email;
        String password;
        String service;
        final Map<String, String> devices = new LinkedHashMap<>();
    }

    /** One call: its answer for a form that passed the checks; user is null for a call without a token. */
    private interface Call {
        JSONObject answer(Map<String, String> form, User user) throws JSONException;
    }

    public Cloud(String apiKey, String apiSecret) throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

        serve("/v1/user/registration", false, false, this::register, "username", "email", "pw");
        serve("/v1/user/request_pwd_reset", false, false, this::resetPassword, "username", "email");
        serve("/v1/user/login", true, false, this::login, "id", "pw");
        serve("/v1/user/social_login", true, false, this::socialLogin, "type", "id", "username");
        serve("/v1/user/get_info", false, true, this::userInfo);
        serve("/v1/user/get_device_list", true, true, this::deviceList);
        serve("/v1/user/add_device", true, true, this::addDevice, "device_id");
        serve("/v1/user/rm_device", true, true, this::removeDevice, "device_id");
        serve("/v1/user/edit_device", true, true, this::editDevice, "device_id", "device_info");
        server.start();
    }

    /** The URL that Bee.setCloudServerUrl takes for this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject register(Map<String, String> form, User none) throws JSONException {
        String username = form.get("username");
        if (users.containsKey(username)) {
            return status(TAKEN, "username " + username + " is taken");
        }
        User user = new User();
        user.username = username;
        user.email = form.get("email");
        user.password = form.get("pw");
        user.service = form.get("reg_service");
        users.put(username, user);
        JSONObject reply = status(REGISTERED, "registered");
        if ("true".equals(form.get("genCert"))) {
            reply.put("keystore", randomHex(16));
        }
        return reply;
    }

    private JSONObject resetPassword(Map<String, String> form, User none) throws JSONException {
        User user = users.get(form.get("username"));
        if (user == null || !form.get("email").equals(user.email)) {
            return status(NOT_FOUND, "username and email do not belong to one user");
        }
        return status(RESET_SENT, "ok").put("message", "reset mail sent to " + user.email);
    }

    private JSONObject login(Map<String, String> form, User none) throws JSONException {
        String id = form.get("id");
        for (User user : users.values()) {
            if ((id.equals(user.username) || id.equals(user.email)) && form.get("pw").equals(user.password)) {
                return session(user);
            }
        }
        return null;
    }

    private JSONObject socialLogin(Map<String, String> form, User none) throws JSONException {
        String key = form.get("type") + ":" + form.get("id");
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.username = form.get("username");
            users.put(key, user);
        }
        return session(user);
    }

    private JSONObject session(User user) throws JSONException {
        String token = randomHex(16);
        byToken.put(token, user);
        return status(LOGGED_IN, "logged in").put("user", new JSONObject()
                .put("uid", user.uid)
                .put("token", token)
                .put("username", user.username)
                .put("email", user.email)
                .put("email_vd", false)
                .put("expiration", String.valueOf(System.currentTimeMillis() / 1000 + 86400))
                .put("service_list", services(user)));
    }

    private JSONObject userInfo(Map<String, String> form, User user) throws JSONException {
        JSONArray names = services(user);
        JSONArray services = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            services.put(new JSONObject()
                    .put("type", names.getString(i))
                    .put("state", "active")
                    .put("accounting", new JSONObject()
                            .put("reg_time", String.valueOf(user.regTime))
                            .put("start_time", String.valueOf(user.regTime))
                            .put("period", "unlimited")));
        }
        return status(USER_INFO, "ok").put("info", new JSONObject()
                .put("doc_type", "user")
                .put("account", new JSONObject()
                        .put("uid", user.uid)
                        .put("email", user.email)
                        .put("email_vd", "false"))
                .put("reg_time", String.valueOf(user.regTime))
                .put("update_time", String.valueOf(user.regTime))
                .put("service_list", services));
    }

    private JSONObject deviceList(Map<String, String> form, User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> device : user.devices.entrySet()) {
            list.put(device(device.getKey(), device.getValue()));
        }
        return status(DEVICE_LIST, "ok").put("device_list", list);
    }

    private JSONObject addDevice(Map<String, String> form, User user) throws JSONException {
        String id = form.get("device_id");
        if (user.devices.containsKey(id)) {
            return status(TAKEN, "device " + id + " is already added");
        }
        String info = form.containsKey("device_info") ? form.get("device_info") : "{}";
        user.devices.put(id, info);
        LibBee.serviceManagerEvent(user.uid, "device", "add", device(id, info).toString());
        JSONObject reply = status(DEVICE_ADDED, "added");
        return "true".equals(form.get("req_key")) ? reply.put("key", randomHex(16)) : reply;
    }

    private JSONObject removeDevice(Map<String, String> form, User user) throws JSONException {
        String id = form.get("device_id");
        String info = user.devices.remove(id);
        if (info == null) {
            return status(NOT_FOUND, "no device " + id);
        }
        LibBee.serviceManagerEvent(user.uid, "device", "remove", device(id, info).toString());
        return status(DEVICE_REMOVED, "removed");
    }

    private JSONObject editDevice(Map<String, String> form, User user) throws JSONException {
        String id = form.get("device_id");
        if (!user.devices.containsKey(id)) {
            return status(NOT_FOUND, "no device " + id);
        }
        user.devices.put(id, form.get("device_info"));
        LibBee.serviceManagerEvent(user.uid, "device", "edit", device(id, form.get("device_info")).toString());
        return status(DEVICE_EDITED, "edited");
    }

    private static JSONArray services(User user) {
        JSONArray services = new JSONArray();
        return user.service == null ? services : services.put(user.service);
    }

    private static JSONObject device(String id, String info) throws JSONException {
        return new JSONObject().put("device_id", id).put("device_info", info);
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("status",
                new JSONObject().put("code", String.valueOf(code)).put("message", message));
    }

    /**
     * HTTP 400 for a missing field, 403 for a bad api_key/api_token pair, 401 for an unknown token
     * (or a login refused), else 200 with the call's answer.
     */
    private void serve(String path, boolean signed, boolean withToken, Call call, String... required) {
        server.createContext(path, exchange -> {
            int http;
            String body = "";
            try {
                Map<String, String> form = parse(exchange.getRequestBody());
                User user = null;
                if (missing(form, required) || (signed && missing(form, "api_key", "api_token", "time"))
                        || (withToken && missing(form, "token"))) {
                    http = 400;
                } else if (signed && !(apiKey.equals(form.get("api_key"))
                        && sha1(apiSecret + form.get("time")).equals(form.get("api_token")))) {
                    http = 403;
                } else if (withToken && (user = byToken.get(form.get("token"))) == null) {
                    http = 401;
                } else {
                    JSONObject answer = call.answer(form, user);
                    http = (answer == null) ? 401 : 200;
                    body = (answer == null) ? "" : answer.toString();
                }
            } catch (JSONException | RuntimeException e) {
                http = 500;
            }
            reply(exchange, http, body);
        });
    }

    private static void reply(HttpExchange exchange, int http, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(http, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean missing(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** A name sent without "=" (a null value) is left out, as if it were not sent. */
    private static Map<String, String> parse(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The 40-digit SHA-1 hex that signs a request: sha1(secret + time). */
    static String sha1(String text) {
        return digest("SHA-1", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The digest as hex, two digits a byte. */
    static String digest(String algorithm, byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }
}
