/*
 * Receives the outcome of an authentication attempt: onSuccess with the user nonce, or onFailure
 * with an error code. DEFAULT does nothing for either, for use where no handler is wanted.
 */
package com.garveRia.callback;

public interface AuthenticationCallback {
    public void onSuccess(String userId, String deviceId, String userKey, String userNonce);
    public void onFailure(String userId, String deviceId, String userKey, int errorCode);

    public static final AuthenticationCallback DEFAULT = new AuthenticationCallback() {
        @Override
        public void onSuccess(String userId, String deviceId, String userKey, String userNonce) {}

        @Override
        public void onFailure(String userId, String deviceId, String userKey, int errorCode) {}
    };
}
