/*
 * Receives the result of pairing a user with a device: the user key on success, or a return code
 * and an error code on failure. DEFAULT ignores both.
 */
package com.garveRia.callback;

public interface UserParingCallback {
    public void onSuccess(String userId, String deviceId, String devicePinCode, String userKey);
    public void onFailure(String userId, String deviceId, String devicePinCode, String returnCode, int errorCode);

    public static final UserParingCallback DEFAULT = new UserParingCallback() {
        @Override
        public void onSuccess(String userId, String deviceId, String devicePinCode, String userKey) {}

        @Override
        public void onFailure(String userId, String deviceId, String devicePinCode, String returnCode, int errorCode) {}
    };
}
