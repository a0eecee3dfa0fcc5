package com.melvetro.callback;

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
        public void onServiceManagerCallback(String Result, String Pb3JsonName, String Pb3Json) { }
        // Levels match AbstractBee: 2 is LOG_INFO, 4 is LOG_WARN, 8 is LOG_ERROR. LOG_DEBUG (1),
        // unknown values and combined bits such as 6 all go to debug.
        public void onLogCallback(String tag, int level, String message) {
            switch (level) {
            case 2 :
                Log.i(tag, message);
                break;
            case 4 :
                Log.w(tag, message);
                break;
            case 8 :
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
    void onServiceManagerCallback(String Result, String Pb3JsonName, String Pb3Json);
    void onLogCallback(String tag, int level, String message);
}
