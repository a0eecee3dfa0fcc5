/*
 * Tests Bee's configuration, session state and cloud calls against a Cloud built for each test
 * with the key and secret that setService also receives. Replies turns each request callback into
 * a line such as "ok <name>" or "fail <name> <code>", and keeps the last login result and device
 * list. Events records callback events and log lines with their level. The helpers chain:
 * register, then registerAndLogin, and addDevice needs a logged-in session. Most tests start from
 * these helpers and then check the cloud's answers, refusals included.
 */
package com.melvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenraRio.Define;
import com.fenraRio.GetUserInfo;
import com.melvetro.callback.GetDeviceListCallbackJ;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Cloud;

/** Jobs 1-5, 11 and 12-18: Bee's session and cloud calls, against the libbee and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BeeCloudTest {
    private static final String KEY = "app-key";
    private static final String SECRET = "app-secret";
    private static final String SERVICE = "home";
    private static final String MAC = "AA:BB:CC:00:11:22";

    private final Events events = new Events();
    private final Replies replies = new Replies();
    private Cloud cloud;
    private Bee bee;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(KEY, SECRET);
        bee = new Bee(events);
        bee.setCloudServerUrl(cloud.url());
        bee.setService(KEY, SECRET);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void register(String name) throws InterruptedException {
        bee.userRegistrationByEmail(name, "pw-" + name, name + "@mail.example", SERVICE, replies);
        // The success line ends in null, the keyStore that the registration callback receives.
        assertEquals("ok " + name + " null", replies.next());
    }

    private void registerAndLogin(String name) throws InterruptedException {
        register(name);
        bee.login(name, "pw-" + name, replies);
        assertEquals("ok " + name, replies.next());
    }

    private void addDevice() throws InterruptedException {
        bee.addDeviceFromCloud(MAC, "1234", "hub", "Hall", replies);
        assertTrue(replies.next().matches("ok " + MAC + " [0-9a-f]{32}"));
    }

    @Test
    public void configurationReachesNativeAndDefine() throws Exception {
        // The URL from setUp reaches Define and is logged at level 2.
        assertEquals(cloud.url(), Define.getCloudServerUrl());
        events.await("log 2 cloud server: " + cloud.url());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // With the permissions granted but no device id set, the first call logs the value
        // asserted below. Once the TelephonyManager shadow holds a device id, the second call logs
        // that id instead.
        bee.setMobileInfo(app);
        events.await("log 2 mobile: 020000000000, app: " + app.getPackageName());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        bee.setMobileInfo(app);
        events.await("log 2 mobile: 356938035643809, app: " + app.getPackageName());

        // The string overload logs both of its arguments unchanged.
        bee.setMobileInfo("device-1", "com.example.app");
        events.await("log 2 mobile: device-1, app: com.example.app");
        bee.setTimeZone(480);
        events.await("log 2 time zone: 480");
    }

    @Test
    public void stateFollowsTheSession() throws Exception {
        // Before login, uid and token are null and MQTT reads false. ERR_TIMEOUT's description
        // mentions Timeout, and the unknown code 99 gets an Unknown description.
        assertFalse(bee.getVersion().isEmpty());
        assertTrue(bee.getDescription(Bee.ERR_TIMEOUT).contains("Timeout"));
        assertTrue(bee.getDescription(99).contains("Unknown"));
        assertNull(bee.getUid());
        assertNull(bee.getToken());
        assertFalse(bee.getMqttStatus());

        registerAndLogin("alice");

        // After login, Bee's uid and token equal the ones in the login reply.
        assertEquals(replies.login.uid, bee.getUid());
        assertEquals(replies.login.token, bee.getToken());
        assertTrue(bee.getMqttStatus());
    }

    @Test
    public void loginTakesNameOrEmail() throws Exception {
        registerAndLogin("alice");
        assertEquals("alice", replies.login.username);
        assertEquals("alice@mail.example", replies.login.email);
        assertEquals(SERVICE, replies.login.service_list[0]);

        // The same user logs in by email, and the ok line repeats the login id as given.
        bee.login("alice@mail.example", "pw-alice", replies);
        assertEquals("ok alice@mail.example", replies.next());
    }

    @Test
    public void loginRefusals() throws Exception {
        register("alice");
        // An empty name fails with -1, leaving two spaces in the line. A wrong password fails with
        // ERR_CONNECT_REJECT, and no uid is left set.
        bee.login("", "pw-alice", replies);
        assertEquals("fail  -1", replies.next());
        bee.login("alice", "wrong", replies);
        assertEquals("fail alice " + Bee.ERR_CONNECT_REJECT, replies.next());
        assertNull(bee.getUid());
    }

    @Test
    public void socialLoginMakesItsUserOnce() throws Exception {
        // The first social login creates a user named Gina for id g-1. The second, with the same
        // id, gives back the same uid, so no second user is made.
        bee.socialLogin("google", "g-1", "Gina", "{}", replies);
        assertEquals("ok g-1", replies.next());
        assertEquals("Gina", replies.login.username);
        String uid = bee.getUid();

        bee.socialLogin("google", "g-1", "Gina", "{}", replies);
        assertEquals("ok g-1", replies.next());
        assertEquals(uid, bee.getUid());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        registerAndLogin("alice");
        bee.logout(replies);
        assertEquals("ok", replies.next());
        // Logout clears the uid and MQTT status. A second logout still answers ok but logs Logout
        // Failed at level 4.
        assertNull(bee.getUid());
        assertFalse(bee.getMqttStatus());

        bee.logout(replies);
        assertEquals("ok", replies.next());
        events.await("log 4 Logout Failed: ");
    }

    @Test
    public void nativeEventsReachTheCallback() throws Exception {
        registerAndLogin("alice");
        events.await("mqtt true");
        addDevice();
        // Adding a device comes back through the service manager callback as a "device add" event
        // whose JSON starts with the MAC.
        events.await("service device add {\"device_id\":\"" + MAC + "\"");
        bee.logout(replies);
        events.await("log 2 logged out");
        events.await("mqtt false");

        // Bytes that are not JSON are passed on with type and command set to unknown and the text
        // as the value.
        bee.onServiceManagerCallback("not json".getBytes());
        events.await("service unknown unknown not json");
    }

    @Test
    public void registrationByEmailRefusesATakenName() throws Exception {
        register("bob");
        // A taken name fails with Cloud.TAKEN and a message naming the user, even with a different
        // email.
        bee.userRegistrationByEmail("bob", "pw", "other@mail.example", SERVICE, replies);
        assertEquals("fail bob " + Cloud.TAKEN + " username bob is taken", replies.next());
    }

    @Test
    public void resetPasswordNeedsNameAndEmailOfOneUser() throws Exception {
        register("bob");
        // Reset succeeds only when the name and the email belong to one user; an email that
        // doesn't match gets NOT_FOUND.
        bee.resetPassword("bob", "bob@mail.example", replies);
        assertEquals("ok bob bob@mail.example", replies.next());
        bee.resetPassword("bob", "other@mail.example", replies);
        assertTrue(replies.next().startsWith("fail bob other@mail.example " + Cloud.NOT_FOUND));
    }

    @Test
    public void deviceListComesParsedAndRaw() throws Exception {
        registerAndLogin("alice");
        addDevice();

        // The Device[] form gets entries whose device_info is the raw JSON of the type and name
        // from addDevice.
        bee.getDeviceListFromCloud(replies);
        replies.next();
        assertEquals(1, replies.devices.length);
        assertEquals(MAC, replies.devices[0].device_id);
        assertEquals("{\"type\":\"hub\",\"name\":\"Hall\"}", replies.devices[0].device_info);

        // The GetDeviceListCallbackJ form gets the whole reply body as one JSON string, with
        // device_list inside it.
        bee.getDeviceListFromCloud(new GetDeviceListCallbackJ() {
            public void onSuccess(String json) {
                replies.onSuccess(json);
            }
            public void onFailure(int errorCode, String message) {
                replies.onFailure(errorCode, message);
            }
        });
        assertTrue(replies.next().contains("\"device_list\":[{\"device_id\":\"" + MAC + "\""));
    }

    @Test
    public void addDeviceGivesAKeyOnce() throws Exception {
        registerAndLogin("alice");
        addDevice();
        // Adding the same MAC a second time fails with TAKEN, so a device's key is handed out only
        // once.
        bee.addDeviceFromCloud(MAC, "1234", "hub", "Hall", replies);
        assertTrue(replies.next().startsWith("fail " + MAC + " " + Cloud.TAKEN));
    }

    @Test
    public void removeDeviceTakesAKnownDevice() throws Exception {
        registerAndLogin("alice");
        addDevice();
        bee.removeDeviceFromCloud(MAC, replies);
        assertEquals("ok " + MAC, replies.next());
        // A second removal finds nothing and fails with NOT_FOUND.
        bee.removeDeviceFromCloud(MAC, replies);
        assertTrue(replies.next().startsWith("fail " + MAC + " " + Cloud.NOT_FOUND));
    }

    @Test
    public void editDeviceReplacesItsInfo() throws Exception {
        registerAndLogin("alice");
        addDevice();
        // Edit replaces device_info as a whole: only name remains afterwards, and type is gone.
        bee.editDeviceFromCloud(MAC, "{\"name\":\"Den\"}", replies);
        assertEquals("ok", replies.next());
        bee.getDeviceListFromCloud(replies);
        replies.next();
        assertEquals("{\"name\":\"Den\"}", replies.devices[0].device_info);

        // An unknown MAC fails with NOT_FOUND, and this failure line carries no MAC.
        bee.editDeviceFromCloud("00:00:00:00:00:00", "{}", replies);
        assertTrue(replies.next().startsWith("fail " + Cloud.NOT_FOUND));
    }

    @Test
    public void userInfoHoldsAccountAndServices() throws Exception {
        registerAndLogin("alice");
        // Calls the cloud directly with the session token and 5000 as timeout; the status must
        // equal Cloud.USER_INFO.
        GetUserInfo.Result result = GetUserInfo.run(bee.getToken(), 5000);
        assertEquals(Cloud.USER_INFO, result.statusCode);
        assertEquals(bee.getUid(), result.userInfo.account.uid);
        assertEquals("alice@mail.example", result.userInfo.account.email);
        assertEquals(SERVICE, result.userInfo.service_list[0].type);

        // An unknown token gets 401 with the message asserted below.
        result = GetUserInfo.run("no-such-token", 5000);
        assertEquals(401, result.statusCode);
        assertEquals("ID/Password Unauthorized", result.message);
    }

    @Test
    public void cloudCallsReportMissingTokenBadSignatureAndNoCloud() throws Exception {
        // Before login there is no token, so the list call fails with 400 Missing Parameter.
        bee.getDeviceListFromCloud(replies);
        assertEquals("fail 400 Missing Parameter", replies.next());

        registerAndLogin("alice");
        // A wrong secret makes the cloud answer 403 even though the session is valid.
        bee.setService(KEY, "not-the-secret");
        bee.getDeviceListFromCloud(replies);
        assertEquals("fail 403 API Unauthorized", replies.next());

        int port;
        // Port 0 picks a free loopback port, and closing the socket leaves nothing listening
        // there, so the calls below cannot connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        bee.setCloudServerUrl("http://127.0.0.1:" + port);
        bee.getDeviceListFromCloud(replies);
        // With no cloud reachable, the list fails with -1 plus a message, and login fails with the
        // name and -1.
        assertTrue(replies.next().startsWith("fail -1 "));
        bee.login("alice", "pw-alice", replies);
        assertEquals("fail alice -1", replies.next());
    }
}
