package com.melvetro;

import static org.junit.Assert.fail;

import com.melvetro.callback.BeeCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records Bee's events as lines, for the tests to wait on. */
public class Events implements BeeCallback {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public void add(String line) {
        lines.add(line);
    }

    /** Waits up to 10 s for a line that starts with prefix, dropping the lines before it. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        fail("no event '" + prefix + "'");
        return null;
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
        add("data " + peerId + " " + cid + " " + new String(message));
    }

    public void onServiceManagerCallback(String type, String cmd, String val) {
        add("service " + type + " " + cmd + " " + val);
    }

    public void onLogCallback(String tag, int level, String message) {
        add("log " + level + " " + message);
    }
}
