/*
 * Receives the result of a disconnect, which identifies both the peer and the cid; on failure it
 * also carries an error code.
 */
package com.melvetro.callback;

public interface DisconnectCallback {
    /* Disconnect Callback */
    DisconnectCallback DEFAULT = new DisconnectCallback() {
        public void onSuccess(String peerId, int cid) { }
        public void onFailure(String peerId, int cid, int errorCode) { }
    };

    void onSuccess(String peerId, int cid);
    void onFailure(String peerId, int cid, int errorCode);
}
