/*
 * Receives the result of a connect attempt: the peer and its new cid on success, or the peer and
 * an error code on failure.
 */
package com.melvetro.callback;

public interface ConnectCallback {
    /* Connect Callback */
    ConnectCallback DEFAULT = new ConnectCallback() {
        public void onSuccess(String peerId, int cid) { }
        public void onFailure(String peerId, int errorCode) { }
    };

    void onSuccess(String peerId, int cid);
    void onFailure(String peerId, int errorCode);
}
