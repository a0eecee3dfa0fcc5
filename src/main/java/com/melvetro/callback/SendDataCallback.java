/*
 * Receives the result of sendData or pushMessage. Both outcomes echo the peer, the cid and the
 * sent bytes, and a failure adds an error code.
 */
package com.melvetro.callback;

public interface SendDataCallback {
    /* Send Data Callback */
    SendDataCallback DEFAULT = new SendDataCallback() {
        public void onSuccess(String peerId, int cid, byte[] message) { }
        public void onFailure(String peerId, int cid, byte[] message, int errorCode) { }
    };

    void onSuccess(String peerId, int cid, byte[] message);
    void onFailure(String peerId, int cid, byte[] message, int errorCode);
}
