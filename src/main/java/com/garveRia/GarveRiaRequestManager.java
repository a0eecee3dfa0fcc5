/*
 * Tracks commands sent to peers until a reply with the same serial arrives or they time out. add
 * wraps each command in a Request, which stamps the current time into the command and gives it a
 * serial if it has none. popRequestBySerial later removes and returns the matching entry.
 * clearTimeoutRequest reports expired entries to their callback with GarveRia.ERR_TIMEOUT and
 * removes them. The list is a CopyOnWriteArrayList, so loops iterate a snapshot and removals
 * inside them do not disturb iteration.
 */
package com.garveRia;

import com.melvetro.utility.Log;
import com.garveRia.callback.SendCommandCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class GarveRiaRequestManager {
    private static final String TAG = "GarveRiaRequestManager";
    List<Request> mRequestList = new CopyOnWriteArrayList<>();

    private static final int MAX_SERIAL_NUMBER = 9999;
    /**
     * Shared by all instances and changed only inside the synchronized SERIAL method. Starting at
     * the maximum makes the very first serial wrap to 0000.
     */
    private static int SERIAL_NUMBER = MAX_SERIAL_NUMBER;
    /**
     * Increments the counter, wraps it into 0 to 9999, and appends it zero-padded to the
     * timestamp. Example: on the first call with timeStamp 42, the counter goes from 9999 to
     * 10000, wraps to 0, and the result is 42-0000.
     */
    private static synchronized String SERIAL(long timeStamp) {
        SERIAL_NUMBER++;
        if (SERIAL_NUMBER >= (MAX_SERIAL_NUMBER + 1)) {
            SERIAL_NUMBER %= (MAX_SERIAL_NUMBER + 1);
        }

        //   mktime-#N
        return String.format(timeStamp + "-%04d", SERIAL_NUMBER);
    }

    class Request {
        public final String peerId;
        public final GarveRiaCommand command;
        public final SendCommandCallback callback;

        Request(String peerId, GarveRiaCommand command, SendCommandCallback callback) {
            if (peerId == null || peerId.equals("")) {
                throw new IllegalArgumentException("peerId should not be null or empty");
            }
            if (command == null) {
                throw new IllegalArgumentException("Cloud Agent Command should not be null");
            }

            long nowDateMs = System.currentTimeMillis();

            // The time is overwritten on every new Request, even if the command already had one,
            // so isTimeout measures from when it was queued. The caller's command object itself is
            // changed.
            command.setTime(String.valueOf(nowDateMs));
            // A serial the caller already set is kept, so the caller can choose which serial a
            // reply must match.
            if (command.getSerial() == null) {
                command.setSerial(SERIAL(nowDateMs));
            }

            this.peerId = peerId;
            this.command = command;
            this.callback = (callback == null) ? SendCommandCallback.DEFAULT  : callback;
        }

        /**
         * Example: queued at 1000 ms and checked at 4000 ms with timeout 3000 gives 3000 >= 3000,
         * so the request counts as timed out.
         */
        public boolean isTimeout(long timeout) {
            long nowDateMs = System.currentTimeMillis();
            long sendCommandTime = Long.parseLong(command.getTime());

            return (nowDateMs - sendCommandTime) >= timeout;
        }

        public boolean isEqualSerial(String serial) {
            return command.getSerial().equals(serial);
        }
    }

    public void add(String peerId, GarveRiaCommand command, SendCommandCallback sendGarveRiaCommandCallback) {
        mRequestList.add(new Request(peerId, command, sendGarveRiaCommandCallback));
    }

    /**
     * Removes and returns the first request with this serial, or null if none matches.
     */
    public Request popRequestBySerial(String serial) {
        for (Request req : mRequestList) {
            if (req.isEqualSerial(serial)) {
                mRequestList.remove(req);
                return req;
            }
        }
        return null;
    }

    public void clearTimeoutRequest(long timeout) {
        int i = 0;
        for (Request req : mRequestList) {
            try {
                // The callback runs before the removal, so if it throws, the request stays in the
                // list and is checked again on the next call. The catch logs the loop position and
                // dumps every queued request, and the loop then moves on to the next request.
                if (req.isTimeout(timeout)) {
                    req.callback.onError(req.peerId, req.command, GarveRia.ERR_TIMEOUT);
                    mRequestList.remove(req);
                }
            } catch (Exception e) {
                Log.e(TAG, "============================================================");
                Log.e(TAG, "GarveRiaRequestManager Occur Exception!!");
                Log.e(TAG, "Please report the log to support@vendor.example, thank you!");
                e.printStackTrace();
                Log.e(TAG, "clearTimeoutRequest, i = %d", i);
                Log.e(TAG, "mRequestList(%d):", mRequestList.size());
                int j = 0;
                for (Request r : mRequestList) {
                    if (r != null) {
                        Log.e(TAG, "%d. peerId = %s", j, r.peerId);
                        r.command.showInfo();
                    } else {
                        Log.e(TAG, "%d. req is null", j);
                    }
                    j++;
                }
                Log.e(TAG, "============================================================");
            }
            i++;
        }
    }

    public boolean isEmpty() {
        return mRequestList.isEmpty();
    }

    public void show() {
        int i;
        if (mRequestList.size() == 0) {
            Log.i(TAG, "Request List is Empty.");
            return;
        }
        i = 1;
        for (Request req : mRequestList) {
            Log.i(TAG, "%d. peerId = %s, serial = %s, cmd = %s", i++, req.peerId, req.command.getSerial(), req.command.getCmd());
        }
    }
}
