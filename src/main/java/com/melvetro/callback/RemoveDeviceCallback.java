/*
 * Receives the result of removing a device by MAC; only the failure case carries an error code and
 * result text.
 */
package com.melvetro.callback;

public interface RemoveDeviceCallback {
    /* Remove Device Callback */
    RemoveDeviceCallback DEFAULT = new RemoveDeviceCallback() {
        public void onSuccess(String deviceMac) { }
        public void onFailure(String deviceMac, int errorCode, String resultString) { }
    };

    void onSuccess(String deviceMac);
    void onFailure(String deviceMac, int errorCode, String resultString);
}
