/*
 * Stand-in for libbee, the SDK's native library, which can't be had here. stubs/libbee/bee.c is
 * built into libbee.so and hands every native method of com.melvetro.BeeJNI, with the BeeJNI
 * object, to the static method of the same name here. State is kept per BeeJNI object, and
 * BeeJNI's private callbacks are called as native code would: from this stand-in's own thread,
 * never inside the call that caused them. Login goes to the cloud stand-in (Cloud) at the URL
 * that setCloudServerUrl gave; the started host controller stand-ins (HostController) make up the
 * LAN that SSDP finds, local connections reach and remote connections and pushes reach through
 * the cloud.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibBee {
    static final int LOG_DEBUG = 1, LOG_INFO = 2, LOG_WARN = 4, LOG_ERROR = 8;
    static final int ERR_FAILURE = -1, ERR_SUCCESS = 0, ERR_ALREADY_CONNECTED = 2, ERR_MQTT_DISCONNECTED = 3,
            ERR_TIMEOUT = 4, ERR_CONNECT_REJECT = 5, ERR_TCP_SOCKET_CLOSE = 6;
    /** The texts of AbstractBee's ERR_* codes, from ERR_FAILURE (-1) to ERR_USER_SELF_LOGOUT (10). */
    private static final String[] DESCRIPTIONS = {"Failure", "Success", "In progress", "Already connected",
            "MQTT disconnected", "Timeout", "Connection rejected", "TCP socket closed", "TCP keepalive timeout",
            "Disconnect notified", "Offline notified", "User logged out"};
    private static final String VERSION = "libbee-standin-1.0";
    private static final int HTTP_TIMEOUT = 10000;
    /** Milliseconds before a remote peer answers; 0 answers at once, before remoteConnect returns. */
    public static volatile int roundTripMs = 200;

    private static final Map<Object, LibBee> INSTANCES = new IdentityHashMap<>();
    private static final List<HostController> LAN = new CopyOnWriteArrayList<>();
    private static int nextCid = 3;

    private final Object jni;
    private final ScheduledExecutorService events;
    private String cloudUrl;
    private String apiKey = "";
    private String apiSecret = "";
    private String uid = "";
    private String token = "";
    private boolean ssdp;
    private boolean ssdpDebug;
    private int ssdpPort = 1900;
    private String ssdpTarget = "ssdp:all";
    private String ssdpProfile = "";
    private List<HostController> neighbors = new ArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    private LibBee(Object jni) {
        this.jni = jni;
        events = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "libbee-standin");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static LibBee of(Object jni) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(jni, LibBee::new);
        }
    }

    // ---- setters and state ----

    public static int init(Object jni) {
        of(jni).log(LOG_INFO, "init", "libbee stand-in " + VERSION);
        return ERR_SUCCESS;
    }

    public static int setCloudServerUrl(Object jni, String url) {
        LibBee bee = of(jni);
        bee.cloudUrl = url;
        bee.log(LOG_INFO, "setCloudServerUrl", "cloud server: " + url);
        return ERR_SUCCESS;
    }

    public static int setService(Object jni, String key, String value) {
        LibBee bee = of(jni);
        bee.apiKey = key;
        bee.apiSecret = value;
        bee.log(LOG_INFO, "setService", "service key set");
        return ERR_SUCCESS;
    }

    public static int setMobileInfo(Object jni, String deviceId, String appId) {
        of(jni).log(LOG_INFO, "setMobileInfo", "mobile: " + deviceId + ", app: " + appId);
        return ERR_SUCCESS;
    }

    public static int setTimeZone(Object jni, int minutes) {
        of(jni).log(LOG_INFO, "setTimeZone", "time zone: " + minutes + " min");
        return ERR_SUCCESS;
    }

    public static String getVersion(Object jni) {
        return VERSION;
    }

    public static String getUid(Object jni) {
        return of(jni).uid;
    }

    public static String getToken(Object jni) {
        return of(jni).token;
    }

    public static int getMqttStatus(Object jni) {
        return of(jni).token.isEmpty() ? 0 : 1;
    }

    public static String getDescription(Object jni, int code) {
        int index = code - ERR_FAILURE;
        return (index >= 0 && index < DESCRIPTIONS.length) ? DESCRIPTIONS[index] : "Unknown error code " + code;
    }

    // ---- cloud session ----

    public static String loginIdPw(Object jni, String loginId, String password) {
        return of(jni).login("/v1/user/login", "id", loginId, "pw", password);
    }

    public static String socialLogin(Object jni, String type, String id, String username, String info) {
        return of(jni).login("/v1/user/social_login", "type", type, "id", id, "username", username, "info", info);
    }

    public static int logout(Object jni) {
        LibBee bee = of(jni);
        synchronized (bee) {
            if (bee.token.isEmpty()) {
                bee.log(LOG_WARN, "logout", "nobody is logged in");
                return ERR_MQTT_DISCONNECTED;
            }
            bee.uid = "";
            bee.token = "";
        }
        bee.log(LOG_INFO, "logout", "logged out");
        bee.callback("mqttStatusCallback", new Class<?>[] {boolean.class}, false);
        return ERR_SUCCESS;
    }

    /** Called by Cloud for each service-manager event of the user uid. */
    static void serviceManagerEvent(String uid, String cmdType, String cmd, String val) {
        byte[] event;
        try {
            event = new JSONObject().put("cmd_type", cmdType).put("cmd", cmd).put("val", val)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (LibBee bee : instances()) {
            if (uid.equals(bee.uid)) {
                bee.log(LOG_INFO, "serviceManager", "event " + cmdType + "/" + cmd);
                bee.callback("serviceManagerCallback", new Class<?>[] {byte[].class}, (Object) event);
            }
        }
    }

    /**
     * Posts the form, signed with the service key, to the cloud. Gives the JSON that Bee reads:
     * return_code 0 with the user's fields, ERR_CONNECT_REJECT when the cloud refuses the
     * credentials, ERR_FAILURE when it can't be reached or answers otherwise.
     */
    private String login(String path, String... form) {
        String time = String.valueOf(System.currentTimeMillis());
        StringBuilder body = new StringBuilder("api_key=" + encode(apiKey) + "&time=" + time
                + "&api_token=" + Cloud.sha1(apiSecret + time));
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (form[i + 1] != null) {
                body.append('&').append(form[i]).append('=').append(encode(form[i + 1]));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(cloudUrl + path).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = connection.getResponseCode();
            if (http != 200) {
                log(LOG_ERROR, "login", "cloud answered HTTP " + http);
                return returnCode(http == 401 ? ERR_CONNECT_REJECT : ERR_FAILURE);
            }
            JSONObject user = new JSONObject(read(connection.getInputStream())).getJSONObject("user");
            synchronized (this) {
                uid = user.getString("uid");
                token = user.getString("token");
            }
            log(LOG_INFO, "login", "logged in, uid " + uid);
            callback("mqttStatusCallback", new Class<?>[] {boolean.class}, true);
            return user.put("return_code", ERR_SUCCESS).toString();
        } catch (IOException | JSONException | RuntimeException e) {
            log(LOG_ERROR, "login", "cloud can't be reached at " + cloudUrl + ": " + e);
            return returnCode(ERR_FAILURE);
        }
    }

    private static String returnCode(int code) {
        return "{\"return_code\":" + code + "}";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // ---- peers: the started HostControllers make up the stand-in LAN ----

    private static final class Connection {
        final HostController controller;
        final int cid;

        Connection(HostController controller, int cid) {
            this.controller = controller;
            this.cid = cid;
        }
    }

    public static int ssdpEnable(Object jni, int enable) {
        LibBee bee = of(jni);
        bee.ssdp = (enable != 0);
        bee.log(LOG_INFO, "ssdpEnable", "ssdp " + (bee.ssdp ? "enabled" : "disabled"));
        bee.discover();
        return ERR_SUCCESS;
    }

    public static int ssdpDebug(Object jni, int enable) {
        of(jni).ssdpDebug = (enable != 0);
        return ERR_SUCCESS;
    }

    public static int ssdpSetPort(Object jni, int port) {
        LibBee bee = of(jni);
        bee.ssdpPort = port;
        bee.log(LOG_INFO, "ssdpSetPort", "ssdp port: " + port);
        bee.discover();
        return ERR_SUCCESS;
    }

    public static int ssdpSetProfile(Object jni, String profile) {
        LibBee bee = of(jni);
        bee.ssdpProfile = profile;
        bee.log(LOG_INFO, "ssdpSetProfile", "ssdp profile: " + profile);
        return ERR_SUCCESS;
    }

    public static int ssdpSetSearchTarget(Object jni, String target) {
        LibBee bee = of(jni);
        bee.ssdpTarget = target;
        bee.log(LOG_INFO, "ssdpSetSearchTarget", "ssdp search target: " + target);
        bee.discover();
        return ERR_SUCCESS;
    }

    public static String getPeerJsonArrayInCurrentLAN(Object jni) {
        JSONArray peers = new JSONArray();
        try {
            for (HostController controller : of(jni).lanPeers()) {
                peers.put(new JSONObject().put("id", controller.id).put("ip", "127.0.0.1").put("name", controller.name)
                        .put("dev_type", controller.deviceType).put("profile", controller.profile));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return peers.toString();
    }

    public static String getConnectedClientJsonArray(Object jni) {
        JSONArray clients = new JSONArray();
        try {
            for (Connection connection : of(jni).connections) {
                clients.put(new JSONObject().put("uid", connection.controller.id).put("fd", connection.cid));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return clients.toString();
    }

    /** A peer in the LAN list gets a connection with a positive cid, as a socket would. */
    public static int localConnect(Object jni, String peerId) {
        LibBee bee = of(jni);
        HostController controller = find(bee.lanPeers(), peerId);
        if (controller == null) {
            bee.log(LOG_ERROR, "localConnect", peerId + " is not in the LAN");
            return ERR_TIMEOUT;
        }
        for (Connection connection : bee.connections) {
            if (connection.controller == controller && connection.cid > 0) {
                return ERR_ALREADY_CONNECTED;
            }
        }
        int cid;
        synchronized (LibBee.class) {
            cid = nextCid++;
        }
        bee.connections.add(new Connection(controller, cid));
        bee.log(LOG_INFO, "localConnect", "connected to " + peerId + ", cid " + cid);
        return ERR_SUCCESS;
    }

    /** Answers through remoteConnectCallback after a network round trip: cid -1 when the peer is up. */
    public static int remoteConnect(Object jni, String peerId) {
        LibBee bee = of(jni);
        if (bee.token.isEmpty()) {
            return ERR_MQTT_DISCONNECTED;
        }
        Runnable answer = () -> {
            HostController controller = find(LAN, peerId);
            if (controller != null && bee.connection(peerId, -1) == null) {
                bee.connections.add(new Connection(controller, -1));
            }
            bee.log(LOG_INFO, "remoteConnect", peerId + (controller == null ? " does not answer" : " connected"));
            bee.invoke("remoteConnectCallback", new Class<?>[] {String.class, int.class}, peerId,
                    controller == null ? ERR_TIMEOUT : ERR_SUCCESS);
        };
        if (roundTripMs == 0) {
            answer.run();
        } else {
            bee.events.schedule(answer, roundTripMs, TimeUnit.MILLISECONDS);
        }
        return ERR_SUCCESS;
    }

    public static int disconnect(Object jni, String peerId, int cid) {
        LibBee bee = of(jni);
        Connection connection = bee.connection(peerId, cid);
        if (connection == null) {
            return ERR_FAILURE;
        }
        bee.connections.remove(connection);
        bee.log(LOG_INFO, "disconnect", "disconnected from " + peerId + ", cid " + cid);
        return ERR_SUCCESS;
    }

    public static int sendData(Object jni, String peerId, int cid, byte[] data) {
        LibBee bee = of(jni);
        Connection connection = bee.connection(peerId, cid);
        if (connection == null) {
            return ERR_FAILURE;
        }
        bee.deliver(connection.controller, cid, connection.controller.answer(data));
        return ERR_SUCCESS;
    }

    public static int pushMessage(Object jni, String peerId, byte[] data) {
        LibBee bee = of(jni);
        if (bee.token.isEmpty()) {
            return ERR_MQTT_DISCONNECTED;
        }
        HostController controller = find(LAN, peerId);
        if (controller == null) {
            return ERR_FAILURE;
        }
        bee.deliver(controller, -1, controller.answer(data));
        return ERR_SUCCESS;
    }

    static void join(HostController controller) {
        LAN.add(controller);
        for (LibBee bee : instances()) {
            bee.discover();
        }
    }

    /** Drops every connection to the controller, as a closed socket would, and updates the LAN lists. */
    static void leave(HostController controller) {
        LAN.remove(controller);
        for (LibBee bee : instances()) {
            for (Connection connection : bee.connections) {
                if (connection.controller == controller) {
                    bee.connections.remove(connection);
                    bee.callback("disconnectCallback", new Class<?>[] {String.class, int.class, int.class},
                            controller.id, connection.cid, ERR_TCP_SOCKET_CLOSE);
                }
            }
            bee.discover();
        }
    }

    static void fromController(HostController controller, byte[] data) {
        for (LibBee bee : instances()) {
            for (Connection connection : bee.connections) {
                if (connection.controller == controller) {
                    bee.deliver(controller, connection.cid, List.of(data));
                }
            }
        }
    }

    private void deliver(HostController controller, int cid, List<byte[]> messages) {
        for (byte[] message : messages) {
            callback("messageCallback", new Class<?>[] {String.class, int.class, byte[].class}, controller.id, cid,
                    message);
        }
    }

    private Connection connection(String peerId, int cid) {
        for (Connection connection : connections) {
            if (connection.controller.id.equalsIgnoreCase(peerId) && connection.cid == cid) {
                return connection;
            }
        }
        return null;
    }

    private static HostController find(List<HostController> controllers, String peerId) {
        for (HostController controller : controllers) {
            if (controller.id.equalsIgnoreCase(peerId)) {
                return controller;
            }
        }
        return null;
    }

    /** The started controllers on this instance's SSDP port whose type matches the search target. */
    private List<HostController> lanPeers() {
        List<HostController> peers = new ArrayList<>();
        for (HostController controller : LAN) {
            if (ssdp && controller.ssdpPort == ssdpPort
                    && ("ssdp:all".equals(ssdpTarget) || controller.deviceType.equals(ssdpTarget))) {
                peers.add(controller);
            }
        }
        return peers;
    }

    /** Tells ssdpNeighborCallback when the LAN list changed. */
    private synchronized void discover() {
        List<HostController> peers = lanPeers();
        if (ssdpDebug) {
            for (HostController controller : peers) {
                log(LOG_DEBUG, "ssdp", "found " + controller.id + " (" + controller.deviceType + ") on port " + ssdpPort);
            }
        }
        if (!peers.equals(neighbors)) {
            neighbors = peers;
            callback("ssdpNeighborCallback", new Class<?>[0]);
        }
    }

    private static List<LibBee> instances() {
        synchronized (INSTANCES) {
            return new ArrayList<>(INSTANCES.values());
        }
    }

    // ---- callbacks into BeeJNI, on this stand-in's thread ----

    private void log(int level, String func, String message) {
        callback("logCallback", new Class<?>[] {String.class, String.class, int.class, int.class, String.class,
                String.class}, "LibBee.java", "libbee", level, 0, func, message);
    }

    private void callback(String name, Class<?>[] types, Object... args) {
        events.execute(() -> invoke(name, types, args));
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = jni.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(jni, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
