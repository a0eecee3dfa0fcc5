/*
 * Exercises Bee's SSDP discovery, local and remote connections, disconnects, data sending and push
 * against two HostController peers and a local Cloud HTTP server. setUp builds a fresh Bee for
 * each test, reporting to an Events recorder, points it at the Cloud's URL with the same key and
 * secret the Cloud was made with, turns SSDP on and starts both controllers; tearDown stops all
 * three. Each test calls a Bee method and then blocks on replies.next() for that request's "ok" or
 * "fail" line, or on events.await(prefix) for an asynchronous event line.
 */
package com.melvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Cloud;
import standin.HostController;
import standin.LibBee;

/** Jobs 6-11: discovery, connections, data and push through Bee, against host controller stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BeePeerTest {
    /**
     * Each id is both the controller's own id and the peer id the tests pass to Bee, so the two
     * must stay equal.
     */
    private static final String HUB = "AA:00:00:00:00:01";
    private static final String LAMP = "AA:00:00:00:00:02";

    private final Events events = new Events();
    private final Replies replies = new Replies();
    /**
     * Both controllers share SSDP port 1900 but differ in device type ("hub" and "lamp"); the
     * discovery and fallback tests depend on a search target of "hub" finding only this one.
     */
    private final HostController hub = new HostController(HUB, "Hall hub", "hub", "v1", "1234", 1900);
    private final HostController lamp = new HostController(LAMP, "Lamp", "lamp", "v2", "0000", 1900);
    private Cloud cloud;
    private Bee bee;

    @Before
    public void setUp() throws Exception {
        // The Cloud checks signed requests against this key and secret, answering 403 on a
        // mismatch, so they must match the setService arguments below.
        cloud = new Cloud("key", "secret");
        bee = new Bee(events);
        bee.setCloudServerUrl(cloud.url());
        bee.setService("key", "secret");
        bee.ssdpEnable(true);
        hub.start();
        lamp.start();
    }

    @After
    public void tearDown() {
        // Stopping the controllers keeps this test's peers out of the next test, which builds new
        // controllers with the same ids.
        hub.stop();
        lamp.stop();
        cloud.stop();
    }

    private void login() throws InterruptedException {
        // A new Cloud is made for every test, so "alice" is not yet taken; the registration answer
        // is taken off the queue unchecked, so the login answer is the next one read.
        bee.userRegistrationByEmail("alice", "pw", "alice@mail.example", "home", replies);
        replies.next();
        bee.login("alice", "pw", replies);
        assertEquals("ok alice", replies.next());
    }

    private int localConnect(String peer) throws InterruptedException {
        bee.localConnect(peer, replies);
        String answer = replies.next();
        // A local connection must report a positive cid, unlike the -1 of remote connections.
        assertTrue(answer, answer.matches("ok " + peer + " [1-9][0-9]*"));
        // The cid is the last space-separated field; for example "ok AA:00:00:00:00:01 3" gives 3.
        return Integer.parseInt(answer.substring(answer.lastIndexOf(' ') + 1));
    }

    @Test
    public void discoveryKeepsPortAndSearchTarget() throws Exception {
        // Debug mode turns on the log events awaited below, recorded as "log <level> <message>".
        bee.ssdpDebug(true);
        bee.ssdpSetProfile("profile-1");
        bee.ssdpSetSearchTarget("hub");
        // Events.await searches all recorded lines, so these three events may arrive in any order.
        events.await("neighbors");
        events.await("log 1 found " + HUB);
        events.await("log 2 ssdp profile: profile-1");

        List<Peer> peers = bee.getPeerListInCurrentLAN();
        assertEquals(1, peers.size());
        assertEquals(HUB, peers.get(0).id);
        assertEquals("Hall hub", peers.get(0).name);
        assertEquals("hub", peers.get(0).deviceType);
        assertEquals("v1", peers.get(0).profile);
        // A Peer whose fields are all null or zero prints as an empty string.
        assertEquals("", new Peer(null, 0, null, null, null, null).toString());

        bee.ssdpSetSearchTarget("ssdp:all");
        assertEquals(2, bee.getPeerListInCurrentLAN().size());
        // No controller listens on 1901, so the list empties and a further neighbors event is
        // expected.
        bee.ssdpSetPort(1901);
        assertEquals(0, bee.getPeerListInCurrentLAN().size());
        events.await("neighbors");
    }

    @Test
    public void localConnectTakesALanPeerOnce() throws Exception {
        int cid = localConnect(HUB);
        // The cid in the connect answer is the one Bee keeps in its connected-peer list.
        assertEquals(cid, bee.getConnectedPeerList().get(0).cid);

        bee.localConnect(HUB, replies);
        assertEquals("fail " + HUB + " " + Bee.ERR_ALREADY_CONNECTED, replies.next());
        // With the target narrowed to "hub", the lamp is never found on the LAN, so its local
        // connect ends in ERR_TIMEOUT.
        bee.ssdpSetSearchTarget("hub");
        bee.localConnect(LAMP, replies);
        assertEquals("fail " + LAMP + " " + Bee.ERR_TIMEOUT, replies.next());
    }

    @Test
    public void remoteConnectNeedsALoginAndAnswersLater() throws Exception {
        bee.remoteConnect(HUB, replies);
        // Remote connects need a login first; before it the request fails at once with
        // ERR_MQTT_DISCONNECTED.
        assertEquals("fail " + HUB + " " + Bee.ERR_MQTT_DISCONNECTED, replies.next());

        login();
        bee.remoteConnect(HUB, replies);
        // A remote connection has no local cid and reports -1, both in the answer and in the
        // connected list.
        assertEquals("ok " + HUB + " -1", replies.next());
        assertEquals(-1, bee.getConnectedPeerList().get(0).cid);
        bee.remoteConnect("AA:00:00:00:00:09", replies);
        assertEquals("fail AA:00:00:00:00:09 " + Bee.ERR_TIMEOUT, replies.next());
    }

    @Test
    public void remoteConnectTakesAnAnswerGivenBeforeItReturns() throws Exception {
        login();
        int roundTripMs = LibBee.roundTripMs;
        // A round trip of zero lets the answer arrive before remoteConnect returns; the finally
        // block restores the static value, which outlives this test.
        LibBee.roundTripMs = 0;
        try {
            bee.remoteConnect(LAMP, replies);
            assertEquals("ok " + LAMP + " -1", replies.next());
        } finally {
            LibBee.roundTripMs = roundTripMs;
        }
    }

    @Test
    public void connectFallsBackToRemote() throws Exception {
        login();
        bee.ssdpSetSearchTarget("hub");
        // The lamp is outside the "hub" target, so connect falls back to remote (cid -1), while
        // the hub, found on the LAN, gets a positive local cid.
        bee.connect(LAMP, replies);
        assertEquals("ok " + LAMP + " -1", replies.next());
        bee.connect(HUB, replies);
        assertTrue(replies.next().matches("ok " + HUB + " [1-9][0-9]*"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        int cid = localConnect(HUB);
        bee.disconnect(HUB, replies);
        assertEquals("ok " + HUB + " " + cid, replies.next());
        assertEquals(0, bee.getConnectedPeerList().size());
        bee.disconnect(HUB, replies);
        // A second disconnect finds no connection and fails with cid -1 and ERR_FAILURE.
        assertEquals("fail " + HUB + " -1 " + Bee.ERR_FAILURE, replies.next());
    }

    @Test
    public void sentDataIsAnsweredOverTheConnection() throws Exception {
        int cid = localConnect(HUB);
        byte[] command = new com.garveRia.GarveRiaCommand().setCmd("ping").setSerial("s-1").build();
        bee.sendData(HUB, command, replies);
        // The answer echoes the connection's cid, and the controller's reply then arrives as a
        // data event whose text contains the command name.
        assertTrue(replies.next().startsWith("ok " + HUB + " " + cid + " "));
        assertTrue(events.await("data " + HUB + " " + cid + " ").contains("ping"));

        bee.sendData(HUB, new byte[0], replies);
        // Only the last field, -1, is checked for an empty payload.
        assertTrue(replies.next().endsWith(" -1"));
        bee.sendData(LAMP, command, replies);
        // The lamp is not connected, so the send fails with cid -1; (?s) lets .* run across any
        // line breaks in the command bytes.
        assertTrue(replies.next().matches("(?s)fail " + LAMP + " -1 .* -1"));
    }

    @Test
    public void pushMessageNeedsALoginAndNoConnection() throws Exception {
        byte[] command = new com.garveRia.GarveRiaCommand().setCmd("ping").setSerial("s-2").build();
        bee.pushMessage(HUB, command, replies);
        // Push, like a remote connect, fails with ERR_MQTT_DISCONNECTED until a login is done.
        assertTrue(replies.next().endsWith(" " + Bee.ERR_MQTT_DISCONNECTED));

        login();
        bee.pushMessage(HUB, command, replies);
        // After login a push succeeds without any connection, so both its answer and the data
        // event carry cid -1.
        assertTrue(replies.next().startsWith("ok " + HUB + " -1 "));
        assertTrue(events.await("data " + HUB + " -1 ").contains("ping"));
    }

    @Test
    public void droppedPeerIsReported() throws Exception {
        int cid = localConnect(HUB);
        // Stopping the controller drops the open connection, which Bee reports as
        // ERR_TCP_SOCKET_CLOSE and removes from its list.
        hub.stop();
        events.await("disconnected " + HUB + " " + cid + " " + Bee.ERR_TCP_SOCKET_CLOSE);
        assertEquals(0, bee.getConnectedPeerList().size());
    }
}
