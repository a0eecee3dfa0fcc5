/*
 * Receives the cloud device list as an unparsed JSON string, or an error code and result text on
 * failure; DEFAULT ignores both.
 */
package com.melvetro.callback;

public interface GetDeviceListCallbackJ {
    /* Get Device List Callback (raw JSON) */
    GetDeviceListCallbackJ DEFAULT = new GetDeviceListCallbackJ() {
        public void onSuccess(String json) { }
        public void onFailure(int errorCode, String resultString) { }
    };

    void onSuccess(String json);
    void onFailure(int errorCode, String resultString);
}
