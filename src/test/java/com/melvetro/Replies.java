/*
 * Records the answer of each Bee request as one line in a FIFO queue: "ok" or "fail" followed by
 * the callback's arguments, separated by spaces. Where several callback interfaces declare the
 * same signature, one method here serves them all; for example, onSuccess(String, int) answers
 * both connect and disconnect. Tests read the lines in order with next(). The latest login
 * response and device array are also kept in fields for tests to inspect.
 */
package com.melvetro;

import static org.junit.Assert.assertNotNull;

import com.fenraRio.Device;
import com.melvetro.callback.AddDeviceCallback;
import com.melvetro.callback.ConnectCallback;
import com.melvetro.callback.DisconnectCallback;
import com.melvetro.callback.EditDeviceCallback;
import com.melvetro.callback.GetDeviceListCallback;
import com.melvetro.callback.LoginCallback;
import com.melvetro.callback.LogoutCallback;
import com.melvetro.callback.RegistrationCallback;
import com.melvetro.callback.RemoveDeviceCallback;
import com.melvetro.callback.ResetPasswordCallback;
import com.melvetro.callback.SendDataCallback;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One recorder for the per-request callbacks: each answer becomes "ok ..." or "fail ...", in the
 * order Bee gives them. For the raw-JSON device list, pass a lambda of GetDeviceListCallbackJ.
 */
public class Replies implements LoginCallback, LogoutCallback, RegistrationCallback, ResetPasswordCallback,
        GetDeviceListCallback, AddDeviceCallback, RemoveDeviceCallback, EditDeviceCallback, ConnectCallback,
        DisconnectCallback, SendDataCallback {
    /**
     * The queue is unbounded and thread-safe, so callbacks on any thread can add without blocking.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * These fields are volatile because a callback thread writes them while the test thread reads
     * them.
     */
    public volatile LoginResponse login;
    public volatile Device[] devices;

    private void add(String outcome, Object... args) {
        StringBuilder line = new StringBuilder(outcome);
        for (Object arg : args) {
            // Byte arrays are decoded with the default charset and all other arguments go through
            // string conversion, so null prints as "null"; for example "fail",
            // "AA:00:00:00:00:02", -1, the bytes of "x", -1 gives "fail AA:00:00:00:00:02 -1 x
            // -1".
            line.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg) : arg);
        }
        answers.add(line.toString());
    }

    /** The next answer, waiting up to 10 s. */
    public String next() throws InterruptedException {
        // poll gives null after 10 s with no answer, and the assertion then fails the test.
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    public void onSuccess(String loginId, LoginResponse loginResponse) {
        login = loginResponse;
        add("ok", loginId);
    }

    public void onFailure(String id, int errorCode) {
        add("fail", id, errorCode);
    }

    public void onCompleted() {
        // onCompleted and the no-argument onSuccess both record a bare "ok", so the two can't be
        // told apart.
        add("ok");
    }

    public void onSuccess(String name, String value) {
        add("ok", name, value);
    }

    public void onFailure(String name, int errorCode, String resultString) {
        add("fail", name, errorCode, resultString);
    }

    public void onFailure(String userName, String userEmail, int errorCode, String resultString) {
        add("fail", userName, userEmail, errorCode, resultString);
    }

    public void onSuccess(Device[] vsbList) {
        devices = vsbList;
        // Arrays.toString prints the devices in brackets, or "null" for a null array.
        add("ok", Arrays.toString(vsbList));
    }

    public void onFailure(int errorCode, String resultString) {
        add("fail", errorCode, resultString);
    }

    public void onSuccess(String deviceMac) {
        add("ok", deviceMac);
    }

    public void onSuccess() {
        add("ok");
    }

    public void onSuccess(String peerId, int cid) {
        add("ok", peerId, cid);
    }

    public void onFailure(String peerId, int cid, int errorCode) {
        add("fail", peerId, cid, errorCode);
    }

    public void onSuccess(String peerId, int cid, byte[] message) {
        add("ok", peerId, cid, message);
    }

    public void onFailure(String peerId, int cid, byte[] message, int errorCode) {
        add("fail", peerId, cid, message, errorCode);
    }
}
