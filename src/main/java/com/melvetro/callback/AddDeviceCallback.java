/*
 * Receives the result of adding a device to the cloud account: the MAC and a keystore on success,
 * or the MAC, an error code and result text on failure.
 */
package com.melvetro.callback;

public interface AddDeviceCallback {
    /* Add Device Callback */
    AddDeviceCallback DEFAULT = new AddDeviceCallback() {
        public void onSuccess(String deviceMac, String keystore) { }
        public void onFailure(String deviceMac, int errorCode, String resultString) { }
    };

    void onSuccess(String deviceMac, String keystore);
    void onFailure(String deviceMac, int errorCode, String resultString);
}
