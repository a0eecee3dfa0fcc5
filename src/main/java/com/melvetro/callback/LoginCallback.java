/*
 * Receives the outcome of a login, which is a LoginResponse on success or an error code on
 * failure. The nested LoginResponse holds the account details as public mutable fields, and its
 * showInfo method writes them to the log.
 */
package com.melvetro.callback;

import com.melvetro.utility.Log;

public interface LoginCallback {
    /* Login Callback */
    LoginCallback DEFAULT = new LoginCallback() {
        public void onSuccess(String loginId, LoginResponse loginResponse) { }
        public void onFailure(String loginId, int errorCode) { }
    };

    void onSuccess(String loginId, LoginResponse loginResponse);
    void onFailure(String loginId, int errorCode);

    /**
     * The fields are public and not final, so whichever code builds the response fills them in
     * directly after construction.
     */
    class LoginResponse {
        private static final String TAG = "Login Response";

        public String username;
        public String uid;
        public String email;
        public boolean email_vd;
        public String cc;
        public String mobile;
        public String token;
        public String expiration;
        public String[] service_list;

        /**
         * The scalar fields are logged even when they are null; only service_list is checked
         * before use.
         */
        public void showInfo () {
            Log.i(TAG, "    username = %s", username);
            Log.i(TAG, "         uid = %s", uid);
            Log.i(TAG, "       email = %s", email);
            Log.i(TAG, "    email_vd = %s", email_vd);
            Log.i(TAG, "          cc = %s", cc);
            Log.i(TAG, "      mobile = %s", mobile);
            Log.i(TAG, "       token = %s", token);
            Log.i(TAG, "  expiration = %s", expiration);

            // The entries are joined with ", ", so {"a", "b"} logs as "service_list = a, b" and an
            // empty array logs as "service_list = ".
            if (service_list != null) {
                String service_str = "";
                for (int i = 0; i < service_list.length; i++) {
                    if (i > 0) {
                        service_str += ", ";
                    }
                    service_str += service_list[i];
                }
                Log.i(TAG, "service_list = " + service_str);
            }
        }
    }
}
