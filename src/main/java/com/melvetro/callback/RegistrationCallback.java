/*
 * Receives the result of registering by email: a user name and a keystore on success, or the user
 * name, an error code and result text on failure.
 */
package com.melvetro.callback;

public interface RegistrationCallback {
    /* Registration Callback */
    RegistrationCallback DEFAULT = new RegistrationCallback() {
        public void onSuccess(String userName, String keyStore) { }
        public void onFailure(String userName, int errorCode, String resultString) { }
    };

    void onSuccess(String userName, String keyStore);
    void onFailure(String userName, int errorCode, String resultString);
}
