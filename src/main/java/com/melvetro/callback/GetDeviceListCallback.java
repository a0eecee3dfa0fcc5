/*
 * Receives the cloud device list already parsed into Device objects, or an error code and result
 * text on failure; DEFAULT ignores both.
 */
package com.melvetro.callback;

import com.fenraRio.Device;

public interface GetDeviceListCallback {
    /* Get Device List Callback */
    GetDeviceListCallback DEFAULT = new GetDeviceListCallback() {
        public void onSuccess(Device VSBList[]) { }
        public void onFailure(int errorCode, String resultString) { }
    };

    void onSuccess(Device[] vsbList);
    void onFailure(int errorCode, String resultString);
}
