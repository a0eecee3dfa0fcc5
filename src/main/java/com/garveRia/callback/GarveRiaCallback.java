/*
 * Lists the events this layer reports to its user: neighbor and MQTT status changes, disconnects,
 * incoming commands, service-manager messages and log lines. DEFAULT ignores every event except
 * logging, which it forwards to Log.
 */
package com.garveRia.callback;

import com.melvetro.Bee;
import com.melvetro.utility.Log;
import com.garveRia.GarveRiaCommand;

public interface GarveRiaCallback {
    public void onSsdpNeighborChanged();
    public void onMqttStatusChanged(boolean success);
    public void onDisconnected(String mac, int cid, int reason);
    public void onReceivedCommand(String mac, int cid, GarveRiaCommand command);
    public void onServiceManagerCallback(String type, String command, String value);
    public void onLogCallback(final String tag, final int log_level, final String message);
    public static final GarveRiaCallback DEFAULT = new GarveRiaCallback() {

        @Override
        public void onMqttStatusChanged(boolean success) {}

        @Override
        public void onSsdpNeighborChanged() {}

        @Override
        public void onDisconnected(String mac, int cid, int reason) {}

        @Override
        public void onReceivedCommand(String mac, int cid, GarveRiaCommand command) {}

        @Override
        public void onServiceManagerCallback(String type, String command, String value) {}

        // Compares log_level with the Bee constants in turn; any level that matches none of them,
        // including unknown values, is logged as debug.
        @Override
        public void onLogCallback(final String tag, final int log_level, final String message) {
            // log levels: 2 = info, 4 = warning, 8 = error, anything else = debug
            if (log_level == Bee.LOG_INFO) {
                Log.i(tag, message);
            } else if (log_level == Bee.LOG_WARN) {
                Log.w(tag, message);
            } else if (log_level == Bee.LOG_ERROR) {
                Log.e(tag, message);
            } else {
                Log.d(tag, message);
            }
        }
    };
}
