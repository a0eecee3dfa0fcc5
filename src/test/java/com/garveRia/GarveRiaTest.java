/*
 * Checks GarveRia's peer commands, pairing, authentication and events against one HostController
 * hub and a Cloud. setUp builds a fresh GarveRia for each test with the Events recorder as its
 * callback and enables SSDP. It waits for the neighbor event after the hub starts, then connects
 * locally and keeps the connection id. Events and Replies turn callbacks into text lines that the
 * tests await by their opening words. The later tests build on sendLight and pair.
 */
package com.garveRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetro.Events;
import com.melvetro.Replies;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Cloud;
import standin.HostController;

/** Jobs 19-23: GarveRia's commands, pairing, authentication and events, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GarveRiaTest {
    private static final String HUB = "AA:00:00:00:00:01";
    private static final String PIN = "1234";

    private final Events events = new Events();
    private final Replies replies = new Replies();
    private final HostController hub = new HostController(HUB, "Hall hub", "hub", "v1", PIN, 1900);
    private Cloud cloud;
    private GarveRia garveRia;
    private int cid;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud("key", "secret");
        garveRia = new GarveRia(events);
        garveRia.setCloudServerUrl(cloud.url());
        garveRia.setService("key", "secret");
        garveRia.ssdpEnable(true);
        hub.start();
        // Waits for the neighbor event so that the hub has been found before localConnect
        // addresses it.
        events.await("neighbors");
        garveRia.localConnect(HUB, replies);
        String answer = replies.next();
        // The connection id is the last space-separated word of the reply; a reply ending in " 3"
        // gives cid 3.
        cid = Integer.parseInt(answer.substring(answer.lastIndexOf(' ') + 1));
    }

    @After
    public void tearDown() {
        hub.stop();
        cloud.stop();
    }

    private static GarveRiaCommand light() {
        return new GarveRiaCommand().setCmdType(2).setClasses(1).setCmd("light").setVal("{\"on\":true}");
    }

    /** Sends the light command and gives the serial of its answer. */
    private String sendLight() throws InterruptedException {
        garveRia.sendCommand(HUB, light(), events);
        // The sent line reads "sent <peer> light <serial>", so word 3 is the serial. The response
        // must repeat that serial with code 200.
        String serial = events.await("sent " + HUB + " light ").split(" ")[3];
        assertEquals("response " + HUB + " light 200 " + serial, events.await("response "));
        return serial;
    }

    private String pair() throws InterruptedException {
        garveRia.userParing("alice", HUB, PIN, events);
        String paired = events.await("ok alice " + HUB + " " + PIN + " ");
        // The paired line ends with the key, which must be 32 lowercase hex characters; the text
        // after the last space returns it.
        assertTrue(paired, paired.matches(".* [0-9a-f]{32}"));
        return paired.substring(paired.lastIndexOf(' ') + 1);
    }

    @Test
    public void sendCommandIsAnsweredWithItsSerial() throws Exception {
        sendLight();

        // An empty peer id and an unknown peer both end in onError with -1; the empty id leaves
        // two spaces in the expected line.
        garveRia.sendCommand("", light(), events);
        events.await("error  light -1");
        garveRia.sendCommand("AA:00:00:00:00:09", light(), events);
        events.await("error AA:00:00:00:00:09 light -1");
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        hub.setSilent(true);
        garveRia.setRequestTimeout(300);
        garveRia.sendCommand(HUB, light(), events);
        events.await("sent " + HUB + " light ");
        // A request's age is read off the wall clock, the check's delay off Android's clock,
        // which Robolectric moves only when told.
        Thread.sleep(400);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        events.await("error " + HUB + " light 4");
    }

    @Test
    public void pairingGivesAKeyForTheRightPinOnly() throws Exception {
        pair();
        garveRia.userParing("alice", HUB, "9999", events);
        // A wrong PIN fails with the hub's REFUSED code and reason -1, even after the right PIN
        // has paired.
        events.await("pair failed alice " + HUB + " 9999 " + HostController.REFUSED + " -1");
    }

    @Test
    public void authenticationGivesANonceForThePairedKeyOnly() throws Exception {
        String key = pair();
        garveRia.authentication("alice", HUB, key, events);
        assertTrue(events.await("ok alice " + HUB + " " + key + " ").matches(".* [0-9a-f]{32}"));

        // A well-formed key that was never paired fails with reason -1.
        garveRia.authentication("alice", HUB, "0123456789abcdef0123456789abcdef", events);
        events.await("auth failed alice " + HUB + " 0123456789abcdef0123456789abcdef -1");
    }

    @Test
    public void receivedCommandsSkipRepeatedRepliesAndNonTlvData() throws Exception {
        // A command the hub sends on its own arrives as a command event carrying the hub id and
        // the cid from setUp.
        hub.send(new GarveRiaCommand().setCmd("alarm").setVal("{\"zone\":1}").build());
        events.await("command " + HUB + " " + cid + " alarm {\"zone\":1}");

        String serial = sendLight();
        // Sending the answer again with a serial that was already answered is only logged at level
        // 8. The raw bytes 1, 2, 3 are logged as not TLV.
        hub.send(light().setSerial(serial).setCode(200).build());
        events.await("log 8 Repeated Cloud Agent Command Response. Serial = " + serial);
        hub.send(new byte[] {1, 2, 3});
        events.await("log 8 Received Data is not the Cloud Agent Command Format");
        assertFalse(events.has("command "));
    }

    @Test
    public void beeEventsReachTheGarveRiaCallback() throws Exception {
        // Each replies.next() waits for that step's answer, so registration, login and adding a
        // device run one after another.
        garveRia.userRegistrationByEmail("alice", "pw", "alice@mail.example", "home", replies);
        replies.next();
        garveRia.login("alice", "pw", replies);
        replies.next();
        events.await("mqtt true");
        events.await("log 2 logged in");
        garveRia.addDeviceFromCloud(HUB, PIN, "hub", "Hall", replies);
        replies.next();
        events.await("service device add ");

        hub.stop();
        // Stopping the hub gives a disconnect event for setUp's connection with reason 6, followed
        // by a neighbor change.
        events.await("disconnected " + HUB + " " + cid + " 6");
        events.await("neighbors");
    }
}
