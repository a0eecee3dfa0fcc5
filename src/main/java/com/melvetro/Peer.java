/*
 * Holds one peer's immutable details and renders them for logs. showInfo writes each set field on
 * its own line, and toString joins the same fields with commas. Both skip null strings and a cid
 * of 0, and both label the cid through connectType.
 */
package com.melvetro;

import com.melvetro.utility.Log;

public class Peer {
    private static final String TAG = "Peer";

    public final String id;
    public final int cid;
    public final String ip;
    public final String name;
    public final String deviceType;
    public final String profile;

    /**
     * The constructor is package-private, so only code in com.melvetro can create a Peer.
     */
    Peer (String id,
          int cid,
          String ip,
          String name,
          String deviceType,
          String profile) {
        this.id         = id;
        this.cid        = cid;
        this.ip         = ip;
        this.name       = name;
        this.deviceType = deviceType;
        this.profile    = profile;
    }

    public void showInfo () {
        if (id != null)
            Log.i(TAG, "        id = %s", id);
        // A cid of 0 maps to "INVALID" and is treated as unset, so it is left out of the output.
        if (cid != 0)
            Log.i(TAG, "       cid = %d (%s)", cid, connectType(cid));
        if (ip != null)
            Log.i(TAG, "        ip = %s", ip);
        if (name != null)
            Log.i(TAG, "      name = %s", name);
        if (deviceType != null)
            Log.i(TAG, "deviceType = %s", deviceType);
        if (profile != null)
            Log.i(TAG, "   profile = %s", profile);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // For example, with id "a", cid -1 and every other field null, the result is "id = a, cid
        // = -1 (MQTT)".
        if (id != null)
            s.append(String.format("id = %s, ", id));
        if (cid != 0)
            s.append(String.format("cid = %d (%s), ", cid, connectType(cid)));
        if (ip != null)
            s.append(String.format("ip = %s, ", ip));
        if (name != null)
            s.append(String.format("name = %s, ", name));
        if (deviceType != null)
            s.append(String.format("deviceType = %s, ", deviceType));
        if (profile != null)
            s.append(String.format("profile = %s, ", profile));
        // Drops the trailing ", " left by the last appended field; a peer with no field set gives "".
        return s.length() == 0 ? "" : s.substring(0, s.length() - 2).toString();
    }

    /**
     * Maps -1 to "MQTT", 0 to "INVALID" and any positive value to "LOCAL"; any other negative
     * value, such as -2, gives "UNKNOWN".
     */
    private final String connectType (int cid) {
        switch (cid) {
        case -1:
            return "MQTT";
        case 0:
            return "INVALID";
        default:
            return (cid > 0) ? "LOCAL" : "UNKNOWN";
        }
    }
}
