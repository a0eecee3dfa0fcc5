package com.garveRia.callback;

public interface AuthenticationCallback {
    public void onSuccess(String mac, String model, String version, String capability);
    public void onFailure(String mac, String model, String version, int reason);

    /**
     * No-op implementation that ignores both outcomes, so callers can hold it instead of null.
     */
    public static final AuthenticationCallback DEFAULT = new AuthenticationCallback() {
        @Override
        public void onSuccess(String mac, String model, String version, String capability) {}

        @Override
        public void onFailure(String mac, String model, String version, int reason) {}
    };
}
