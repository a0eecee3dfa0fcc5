package com.melvetro.callback;

import com.melvetro.Bee;
import com.melvetro.utility.Log;

/**
 * Listener for library-wide events, as opposed to the per-request callbacks.
 */
public interface BeeCallback {
    /* Bee Callback */
	/**
	 * @brief     Bee Callback functions
	 *            onSsdpNeighborChanged      Called when the SSDP neighbors in the current LAN change
	 *            onMqttStatusChanged        Called when the MQTT connection status changes
	 *            onDisconnected             Called when a Bee connection is disconnected
	 *            onDataReceived             Called when Bee receives the data sent by the other peer
	 *            onServiceManagerCallback   Service manager callback
	 *            onLogCallback              Bee outputs log messages on this callback
	 */
    BeeCallback DEFAULT = new BeeCallback() {
        // The other DEFAULT handlers ignore their events; only logging does anything.
        public void onSsdpNeighborChanged() { }
        public void onMqttStatusChanged(boolean status) { }
        public void onDisconnected(String peerId, int cid, int reason) { }
        public void onDataReceived(String peerId, int cid, byte message[]) { } 
        public void onServiceManagerCallback(String type, String command, String value) { }
        // LOG_DEBUG, unknown values and combined bits such as LOG_INFO | LOG_WARN all go to debug.
        public void onLogCallback(String tag, int level, String message) {
            switch (level) {
            case Bee.LOG_INFO :
                Log.i(tag, message);
                break;
            case Bee.LOG_WARN :
                Log.w(tag, message);
                break;
            case Bee.LOG_ERROR :
                Log.e(tag, message);
                break;
            default :
                Log.d(tag, message);
                break;
            } 
        }
    };

    void onSsdpNeighborChanged();
    void onMqttStatusChanged(boolean status);
    void onDisconnected(String peerId, int cid, int reason);
    void onDataReceived(String peerId, int cid, byte message[]);
    void onServiceManagerCallback(String type, String command, String value);
    void onLogCallback(String tag, int level, String message);
}
