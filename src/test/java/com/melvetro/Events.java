/*
 * Turns every Bee and GarveRia callback into one text line, beginning with a keyword such as
 * "data", "log" or "ok", followed by the arguments separated by spaces. Callbacks, which may run
 * on any thread, append through add, and add wakes the waiters. A test's await(prefix) then takes
 * out the first line with that prefix, in whatever order the events came. All access to the list
 * goes through this object's monitor.
 */
package com.melvetro;

import static org.junit.Assert.fail;

import com.garveRia.GarveRiaCommand;
import com.garveRia.callback.AuthenticationCallback;
import com.garveRia.callback.GarveRiaCallback;
import com.garveRia.callback.SendCommandCallback;
import com.garveRia.callback.UserParingCallback;
import com.melvetro.callback.BeeCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records the events of Bee and GarveRia, and GarveRia's request answers, as lines that the tests
 * wait on in any order.
 */
public class Events implements BeeCallback, GarveRiaCallback, SendCommandCallback, UserParingCallback,
        AuthenticationCallback {
    private final List<String> lines = new ArrayList<>();

    public synchronized void add(String line) {
        lines.add(line);
        // Wakes every thread blocked in await so it can rescan the list.
        notifyAll();
    }

    /** Waits up to 10 s for a line that starts with prefix, and takes it. */
    public synchronized String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so repeated wakeups never stretch the total wait past 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(prefix)) {
                    // The matched line is removed, so two identical events, such as two
                    // "neighbors", need two awaits.
                    it.remove();
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // fail throws an AssertionError, which ends the loop; its message lists the lines
                // no await has taken.
                fail("no event '" + prefix + "' in " + lines);
            }
            // wait releases the monitor so add can run, and returns on notifyAll or when the time
            // left has passed.
            wait(left);
        }
    }

    public synchronized boolean has(String prefix) {
        // Unlike await, this looks without waiting and takes nothing out.
        return lines.stream().anyMatch(line -> line.startsWith(prefix));
    }

    public void onSsdpNeighborChanged() {
        add("neighbors");
    }

    public void onMqttStatusChanged(boolean status) {
        add("mqtt " + status);
    }

    public void onDisconnected(String peerId, int cid, int reason) {
        add("disconnected " + peerId + " " + cid + " " + reason);
    }

    public void onDataReceived(String peerId, int cid, byte[] message) {
        // The message bytes are decoded with the platform's default charset.
        add("data " + peerId + " " + cid + " " + new String(message));
    }

    public void onReceivedCommand(String peerId, int cid, GarveRiaCommand command) {
        add("command " + peerId + " " + cid + " " + command.getCmd() + " " + command.getVal());
    }

    public void onServiceManagerCallback(String type, String cmd, String val) {
        add("service " + type + " " + cmd + " " + val);
    }

    public void onLogCallback(String tag, int level, String message) {
        add("log " + level + " " + message);
    }

    public void onSendOut(String peerId, GarveRiaCommand command) {
        add("sent " + peerId + " " + command.getCmd() + " " + command.getSerial());
    }

    public void onResponse(String peerId, GarveRiaCommand command) {
        add("response " + peerId + " " + command.getCmd() + " " + command.getCode() + " " + command.getSerial());
    }

    public void onError(String peerId, GarveRiaCommand command, int error) {
        add("error " + peerId + " " + command.getCmd() + " " + error);
    }

    public void onSuccess(String userId, String deviceId, String secret, String key) {
        // This line shares the "ok" prefix with no other callback here, but await("ok") would take
        // it.
        add("ok " + userId + " " + deviceId + " " + secret + " " + key);
    }

    public void onFailure(String userId, String deviceId, String pinCode, String code, int reason) {
        // The two onFailure overloads differ by their parameters, so pairing and authentication
        // failures get distinct prefixes.
        add("pair failed " + userId + " " + deviceId + " " + pinCode + " " + code + " " + reason);
    }

    public void onFailure(String userId, String deviceId, String key, int reason) {
        add("auth failed " + userId + " " + deviceId + " " + key + " " + reason);
    }
}
