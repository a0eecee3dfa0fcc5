/*
 * Defines the seven events that BeeJNI forwards from the native library, covering SSDP neighbours,
 * MQTT status, remote connect results, disconnects, incoming messages, service-manager data and
 * log records. DEFAULT is the no-op listener that BeeJNI uses when it is given null.
 */
package com.melvetro;

interface BeeJNICallback {
    /* JNI Callback */
    BeeJNICallback DEFAULT = new BeeJNICallback() {
        // Every DEFAULT method has an empty body, so events delivered to it are dropped.
        public void onSsdpNeighborCallback() { }
        public void onMqttStatusCallback(boolean status) { }
        public void onRemoteConnectCallback(String peerId, int result) { }
        public void onDisconnectCallback(String peerId, int cid, int reason) { }
        public void onMessageCallback(String peerId, int cid, byte data []) { } 
        public void onServiceManagerCallback(byte rawData []) { }
        public void onLogCallback(String file, String tag, int level, int line, String func, String message) { }
    };

    void onSsdpNeighborCallback();
    void onMqttStatusCallback(boolean status);
    void onRemoteConnectCallback(String peerId, int result);
    void onDisconnectCallback(String peerId, int cid, int reason);
    void onMessageCallback(String peerId, int cid, byte data[]);
    void onServiceManagerCallback(byte rawData[]);
    void onLogCallback(String file, String tag, int level, int line, String func, String message);
}
