/*
 * Walks one GarveRia through a whole session in a fixed order. It first sets the cloud URL and
 * service keys, then registers and logs in a user, adds the hub at the cloud and lists the
 * devices, and enables SSDP to list LAN peers. It then connects to the hub, pairs, authenticates,
 * sends a light command, disconnects and logs out. Each request's callback prints its outcome and
 * releases the answered semaphore, while the run thread blocks in awaitAnswer after every request,
 * so the steps run one after another. The connect and pairing callbacks store cid and userKey, and
 * the authentication step reads userKey.
 */
import com.garveRia.GarveRia;
import com.garveRia.GarveRiaCommand;
import com.garveRia.callback.AuthenticationCallback;
import com.garveRia.callback.GarveRiaCallback;
import com.garveRia.callback.SendCommandCallback;
import com.garveRia.callback.UserParingCallback;
import com.fenraRio.Device;
import com.melvetro.Peer;
import com.melvetro.callback.AddDeviceCallback;
import com.melvetro.callback.ConnectCallback;
import com.melvetro.callback.DisconnectCallback;
import com.melvetro.callback.GetDeviceListCallback;
import com.melvetro.callback.LoginCallback;
import com.melvetro.callback.LogoutCallback;
import com.melvetro.callback.RegistrationCallback;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Cloud;
import standin.HostController;

/**
 * The SDK's example: an app, hosted here by Robolectric, that uses one GarveRia against the cloud
 * stand-in and two host controller stand-ins, printing each result as it comes.
 *
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The same key and secret are given both to Cloud's constructor and to setService, so the
     * cloud does not refuse the app's requests as unauthorized.
     */
    private static final String API_KEY = "example-key";
    private static final String API_SECRET = "example-secret";
    private static final String USER = "alice";
    /**
     * HUB is the hub controller's id and also the peer id that connect, userParing, authentication
     * and sendCommand address. HUB_PIN must match the PIN the hub was built with, or pairing is
     * refused.
     */
    private static final String HUB = "AA:00:00:00:00:01";
    private static final String HUB_PIN = "1234";

    /**
     * Starts with no permits. Each answer adds one and each awaitAnswer takes one, so a step waits
     * for exactly one answer from the request before it.
     */
    private final Semaphore answered = new Semaphore(0);
    /**
     * Volatile so that a value written from a callback's thread is seen by the run thread when it
     * reads the value in a later step.
     */
    private volatile int cid;
    private volatile String userKey;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Prints a request's answer and lets the next step go. */
    private void answer(String line) {
        print(line);
        // Releases only after printing, so the answer line comes out before anything the next step
        // prints.
        answered.release();
    }

    private void awaitAnswer() throws InterruptedException {
        // Waits at most 10 seconds. On timeout it only prints and returns, so the walk moves on
        // without that answer, and a permit released late is taken by the next wait instead.
        if (!answered.tryAcquire(10, TimeUnit.SECONDS)) {
            print("no answer in 10 s");
        }
    }

    @Test
    public void run() throws Exception {
        // Built with the same key and secret that setService receives below.
        Cloud cloud = new Cloud(API_KEY, API_SECRET);
        HostController hub = new HostController(HUB, "Hall hub", "hub", "profile-1", HUB_PIN, 1900);
        // The lamp has its own id and PIN and no step addresses it. It is only started and
        // stopped, so at most it shows up among the LAN peers.
        HostController lamp = new HostController("AA:00:00:00:00:02", "Desk lamp", "lamp", "profile-1", "5678", 1900);
        hub.start();
        lamp.start();

        // Receives events that belong to no single request: SSDP changes, MQTT status,
        // disconnects, commands sent by a peer, service manager messages and log lines. It only
        // prints them and never releases the semaphore, so an event never counts as a step's
        // answer.
        GarveRia garveRia = new GarveRia(new GarveRiaCallback() {
            public void onSsdpNeighborChanged() {
                print("event: SSDP neighbors changed");
            }
            public void onMqttStatusChanged(boolean connected) {
                print("event: MQTT " + (connected ? "connected" : "disconnected"));
            }
            public void onDisconnected(String peerId, int cid, int reason) {
                print("event: " + peerId + " disconnected, cid " + cid + ", reason " + reason);
            }
            public void onReceivedCommand(String peerId, int cid, GarveRiaCommand command) {
                print("event: command from " + peerId + ": " + command.getCmd() + " " + command.getVal());
            }
            public void onServiceManagerCallback(String type, String cmd, String val) {
                print("event: service manager " + type + "/" + cmd + " " + val);
            }
            public void onLogCallback(String tag, int level, String message) {
                print("log " + level + " " + tag + ": " + message);
            }
        });
        // URL and keys are set before any cloud call; registration below is the first request that
        // uses them.
        garveRia.setCloudServerUrl(cloud.url());
        garveRia.setService(API_KEY, API_SECRET);
        print("SDK version " + garveRia.getVersion());

        garveRia.userRegistrationByEmail(USER, "secret-pw", "alice@mail.example", "home", new RegistrationCallback() {
            public void onSuccess(String userName, String keyStore) {
                answer("registered " + userName);
            }
            public void onFailure(String userName, int errorCode, String message) {
                answer("FAILED registration of " + userName + ": " + errorCode + " " + message);
            }
        });
        awaitAnswer();

        garveRia.login(USER, "secret-pw", new LoginCallback() {
            public void onSuccess(String loginId, LoginResponse response) {
                answer("logged in as " + response.username + ", uid " + response.uid);
            }
            public void onFailure(String loginId, int errorCode) {
                answer("FAILED login of " + loginId + ": " + errorCode);
            }
        });
        awaitAnswer();

        // Runs after login because, as BeeCloudTest shows, a cloud call without a session token is
        // refused; the key in the answer is only printed.
        garveRia.addDeviceFromCloud(HUB, HUB_PIN, "hub", "Hall hub", new AddDeviceCallback() {
            public void onSuccess(String deviceMac, String key) {
                answer("added device " + deviceMac + " at the cloud, key " + key);
            }
            public void onFailure(String deviceMac, int errorCode, String message) {
                answer("FAILED adding " + deviceMac + ": " + errorCode + " " + message);
            }
        });
        awaitAnswer();

        garveRia.getDeviceListFromCloud(new GetDeviceListCallback() {
            public void onSuccess(Device[] devices) {
                // Every device is printed before answer is called, so the count line is what
                // releases the next step; an empty array prints only "0 device(s) at the cloud".
                for (Device device : devices) {
                    print("cloud device: " + device);
                }
                answer(devices.length + " device(s) at the cloud");
            }
            public void onFailure(int errorCode, String message) {
                answer("FAILED device list: " + errorCode + " " + message);
            }
        });
        awaitAnswer();

        garveRia.ssdpEnable(true);
        // getPeerListInCurrentLAN returns its peers directly with no callback, so this step has no
        // awaitAnswer.
        for (Peer peer : garveRia.getPeerListInCurrentLAN()) {
            print("LAN peer: " + peer);
        }

        garveRia.connect(HUB, new ConnectCallback() {
            public void onSuccess(String peerId, int connectionId) {
                // Stored before answer releases the semaphore, so cid already holds the id when
                // the run thread goes on.
                cid = connectionId;
                answer("connected to " + peerId + ", cid " + connectionId);
            }
            public void onFailure(String peerId, int errorCode) {
                answer("FAILED connecting to " + peerId + ": " + errorCode);
            }
        });
        awaitAnswer();

        garveRia.userParing(USER, HUB, HUB_PIN, new UserParingCallback() {
            public void onSuccess(String userId, String deviceId, String pinCode, String key) {
                // Set before answer so the authentication step reads it. If pairing fails, userKey
                // stays null and authentication is called with null.
                userKey = key;
                answer("paired " + userId + " with " + deviceId + ", user key " + key);
            }
            public void onFailure(String userId, String deviceId, String pinCode, String code, int reason) {
                answer("FAILED pairing with " + deviceId + ": code " + code + ", reason " + reason);
            }
        });
        awaitAnswer();

        garveRia.authentication(USER, HUB, userKey, new AuthenticationCallback() {
            public void onSuccess(String userId, String deviceId, String key, String nonce) {
                answer("authenticated " + userId + " at " + deviceId + ", nonce " + nonce);
            }
            public void onFailure(String userId, String deviceId, String key, int reason) {
                answer("FAILED authentication at " + deviceId + ": reason " + reason);
            }
        });
        awaitAnswer();

        // Each setter returns the command, so the calls chain. This is the same light command that
        // GarveRiaTest builds in light().
        GarveRiaCommand light = new GarveRiaCommand().setCmdType(2).setClasses(1).setCmd("light").setVal("{\"on\":true}");
        garveRia.sendCommand(HUB, light, new SendCommandCallback() {
            // Only prints and does not release, so the wait below ends at onResponse or onError;
            // the response carries the same serial printed here.
            public void onSendOut(String peerId, GarveRiaCommand command) {
                print("sent " + command.getCmd() + " to " + peerId + ", serial " + command.getSerial());
            }
            public void onResponse(String peerId, GarveRiaCommand command) {
                answer("answer from " + peerId + ": " + command.getCmd() + " " + command.getVal() + ", code "
                        + command.getCode() + ", serial " + command.getSerial());
            }
            public void onError(String peerId, GarveRiaCommand command, int errorCode) {
                answer("FAILED command " + command.getCmd() + " to " + peerId + ": " + errorCode);
            }
        });
        awaitAnswer();

        garveRia.disconnect(HUB, new DisconnectCallback() {
            public void onSuccess(String peerId, int connectionId) {
                answer("disconnected from " + peerId + ", cid " + connectionId);
            }
            public void onFailure(String peerId, int connectionId, int errorCode) {
                answer("FAILED disconnecting from " + peerId + ": " + errorCode);
            }
        });
        awaitAnswer();

        // LogoutCallback has only onCompleted, so the wait ends the same way whether logout
        // succeeded or not.
        garveRia.logout(new LogoutCallback() {
            public void onCompleted() {
                answer("logged out");
            }
        });
        awaitAnswer();

        // Stopped last, once logout has answered or its wait has timed out.
        hub.stop();
        lamp.stop();
        cloud.stop();
    }
}
