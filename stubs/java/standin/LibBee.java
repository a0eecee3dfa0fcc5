/*
 * Stand-in for libbee, the SDK's native library, which can't be had here. stubs/libbee/bee.c is
 * built into libbee.so and hands every native method of com.melvetro.BeeJNI, with the BeeJNI
 * object, to the static method of the same name here. State is kept per BeeJNI object, and
 * BeeJNI's private callbacks are called as native code would: from this stand-in's own thread,
 * never inside the call that caused them. Login goes to the cloud stand-in (Cloud) at the URL
 * that setCloudServerUrl gave.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibBee {
    static final int LOG_DEBUG = 1, LOG_INFO = 2, LOG_WARN = 4, LOG_ERROR = 8;
    static final int ERR_FAILURE = -1, ERR_SUCCESS = 0, ERR_IN_PROGRESS = 1, ERR_ALREADY_CONNECTED = 2,
            ERR_MQTT_DISCONNECTED = 3, ERR_TIMEOUT = 4, ERR_CONNECT_REJECT = 5, ERR_TCP_SOCKET_CLOSE = 6,
            ERR_TCP_KEEPALIVE_TIMEOUT = 7, ERR_DISCONNECT_NOTIFY = 8, ERR_OFFLINE_NOTIFY = 9,
            ERR_USER_SELF_LOGOUT = 10;
    private static final String[] DESCRIPTIONS = {"Failure", "Success", "In progress", "Already connected",
            "MQTT disconnected", "Timeout", "Connection rejected", "TCP socket closed", "TCP keepalive timeout",
            "Disconnect notified", "Offline notified", "User logged out"};
    private static final String VERSION = "libbee-standin-1.0";
    private static final int HTTP_TIMEOUT = 10000;

    private static final Map<Object, LibBee> INSTANCES = new IdentityHashMap<>();

    private final Object jni;
    private final ExecutorService events;
    private String cloudUrl;
    private String apiKey = "";
    private String apiSecret = "";
    private String uid = "";
    private String token = "";

    private LibBee(Object jni) {
        this.jni = jni;
        events = Executors.newSingleThreadExecutor(task -> {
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
        List<LibBee> bees;
        synchronized (INSTANCES) {
            bees = new ArrayList<>(INSTANCES.values());
        }
        for (LibBee bee : bees) {
            if (uid.equals(bee.uid)) {
                try {
                    byte[] event = new JSONObject().put("cmd_type", cmdType).put("cmd", cmd).put("val", val)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    bee.log(LOG_INFO, "serviceManager", "event " + cmdType + "/" + cmd);
                    bee.callback("serviceManagerCallback", new Class<?>[] {byte[].class}, (Object) event);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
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

    // ---- peers: not on this stand-in's LAN yet ----

    public static int ssdpEnable(Object jni, int enable) {
        return ERR_FAILURE;
    }

    public static int ssdpDebug(Object jni, int enable) {
        return ERR_FAILURE;
    }

    public static int ssdpSetPort(Object jni, int port) {
        return ERR_FAILURE;
    }

    public static int ssdpSetProfile(Object jni, String profile) {
        return ERR_FAILURE;
    }

    public static int ssdpSetSearchTarget(Object jni, String target) {
        return ERR_FAILURE;
    }

    public static String getPeerJsonArrayInCurrentLAN(Object jni) {
        return "[]";
    }

    public static String getConnectedClientJsonArray(Object jni) {
        return "[]";
    }

    public static int localConnect(Object jni, String peerId) {
        return ERR_FAILURE;
    }

    public static int remoteConnect(Object jni, String peerId) {
        return ERR_FAILURE;
    }

    public static int disconnect(Object jni, String peerId, int cid) {
        return ERR_FAILURE;
    }

    public static int sendData(Object jni, String peerId, int cid, byte[] data) {
        return ERR_FAILURE;
    }

    public static int pushMessage(Object jni, String peerId, byte[] data) {
        return ERR_FAILURE;
    }

    // ---- callbacks into BeeJNI, on this stand-in's thread ----

    private void log(int level, String func, String message) {
        callback("logCallback", new Class<?>[] {String.class, String.class, int.class, int.class, String.class,
                String.class}, "LibBee.java", "libbee", level, 0, func, message);
    }

    private void callback(String name, Class<?>[] types, Object... args) {
        events.execute(() -> {
            try {
                Method method = jni.getClass().getDeclaredMethod(name, types);
                method.setAccessible(true);
                method.invoke(jni, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
