/*
 * Receives the result of a device edit; success carries nothing, and failure gives an error code
 * and result text.
 */
package com.melvetro.callback;

public interface EditDeviceCallback {
    /* Edit Device Callback */
    EditDeviceCallback DEFAULT = new EditDeviceCallback() {
        public void onSuccess() { }
        public void onFailure(int errorCode, String resultString) { }
    };

    void onSuccess();
    void onFailure(int errorCode, String resultString);
}
