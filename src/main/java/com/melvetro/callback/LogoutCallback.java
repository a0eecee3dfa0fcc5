/*
 * Signals only that logout has finished; it has no success or failure variant.
 */
package com.melvetro.callback;

public interface LogoutCallback {
    /* Logout Callback */
    LogoutCallback DEFAULT = new LogoutCallback() {
        public void onCompleted() { }
    };

    void onCompleted();
}
