/*
 * Reports the course of one command sent to the device at mac: when it goes out, when its response
 * arrives, or an error code. DEFAULT is a no-op for all three.
 */
package com.garveRia.callback;

import com.garveRia.GarveRiaCommand;

public interface SendCommandCallback {
    public void onSendOut(String mac, GarveRiaCommand command);
    public void onResponse(String mac, GarveRiaCommand command);
    public void onError(String mac, GarveRiaCommand command, int error);
    public static final SendCommandCallback DEFAULT = new SendCommandCallback() {
        @Override
        public void onSendOut(String mac, GarveRiaCommand command) {}

        @Override
        public void onResponse(String mac, GarveRiaCommand command) {}

        @Override
        public void onError(String mac, GarveRiaCommand command, int error) {}
    };
}
