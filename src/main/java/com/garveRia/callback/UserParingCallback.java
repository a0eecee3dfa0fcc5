package com.garveRia.callback;

public interface UserParingCallback {
    public void onSuccess(String mac, String model, String version, String session_key);
    public void onFailure(String mac, String model, String version, String encryption, int reason);

    /**
     * No-op default that ignores both pairing success and failure, so callers can use it instead
     * of null.
     */
    public static final UserParingCallback DEFAULT = new UserParingCallback() {
        @Override
        public void onSuccess(String mac, String model, String version, String session_key) {}

        @Override
        public void onFailure(String mac, String model, String version, String encryption, int reason) {}
    };
}
