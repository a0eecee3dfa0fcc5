/*
 * Receives the result of a password reset. Both outcomes echo the user name and email, and a
 * failure adds an error code and result text.
 */
package com.melvetro.callback;

public interface ResetPasswordCallback {
    /* Reset Password Callback */
    ResetPasswordCallback DEFAULT = new ResetPasswordCallback() {
        public void onSuccess(String userName, String userEmail) { }
        public void onFailure(String userName, String userEmail, int errorCode, String resultString) { }
    };

    void onSuccess(String userName, String userEmail);
    void onFailure(String userName, String userEmail, int errorCode, String resultString);
}
