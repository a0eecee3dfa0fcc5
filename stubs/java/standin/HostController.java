/*
 * Stand-in for a host controller, a device that can't be had here. start() puts it on the
 * stand-in LAN of the libbee stand-in (LibBee), where apps find it by SSDP and connect to it;
 * stop() takes it off and drops those connections. It reads each command with
 * GarveRiaCommand.parser and answers with the request's serial: the pairing and authentication
 * handshakes (cmd type 1, class 3), and any other command with code 200 and the same cmd and val.
 */
package standin;

import com.garveRia.GarveRiaCommand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HostController {
    public static final int OK = 200;
    public static final int REFUSED = 401;

    final String id;
    final String name;
    final String deviceType;
    final String profile;
    final int ssdpPort;
    private final String pinCode;
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private volatile boolean silent;

    public HostController(String id, String name, String deviceType, String profile, String pinCode, int ssdpPort) {
        this.id = id;
        this.name = name;
        this.deviceType = deviceType;
        this.profile = profile;
        this.pinCode = pinCode;
        this.ssdpPort = ssdpPort;
    }

    public void start() {
        LibBee.join(this);
    }

    public void stop() {
        LibBee.leave(this);
    }

    /** A silent controller reads commands and answers none, as a device that does not answer. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Sends data of its own, such as a built GarveRiaCommand, to every app connected to it. */
    public void send(byte[] data) {
        LibBee.fromController(this, data);
    }

    /** The answers to data an app sent, each one built command. */
    synchronized List<byte[]> answer(byte[] data) {
        List<byte[]> answers = new ArrayList<>();
        if (silent) {
            return answers;
        }
        for (GarveRiaCommand command : GarveRiaCommand.parser(data)) {
            try {
                answers.add(answer(command).setSerial(command.getSerial()).build());
            } catch (JSONException e) {
                answers.add(new GarveRiaCommand(1, 3, command.getCmd(), "{\"response\":\"val is not JSON\"}",
                        null, null, null, null, command.getSerial(), 400).build());
            }
        }
        return answers;
    }

    private GarveRiaCommand answer(GarveRiaCommand command) throws JSONException {
        String cmd = String.valueOf(command.getCmd());
        switch (cmd) {
            case "pair_start":
            case "auth_start": {
                String user = new JSONObject(command.getVal()).getString("id");
                String challenge = Cloud.randomHex(16);
                challenges.put(user, challenge);
                return handshake(cmd.replace("start", "challenge"), -1,
                        new JSONObject().put("id", user).put("challenge", challenge));
            }
            case "pair_response": {
                JSONObject val = new JSONObject(command.getVal());
                String user = val.getString("id");
                String challenge = challenges.remove(user);
                if (challenge != null && md5(user + pinCode + challenge).equals(val.getString("response"))) {
                    keys.put(user, md5(user + challenge + pinCode));
                    return handshake("pair_result", OK, new JSONObject().put("id", user).put("response", "paired"));
                }
                return handshake("pair_result", REFUSED,
                        new JSONObject().put("response", "wrong pin code").put("code", String.valueOf(REFUSED)));
            }
            case "auth_response": {
                JSONObject val = new JSONObject(command.getVal());
                String user = val.getString("id");
                String challenge = challenges.remove(user);
                String key = keys.get(user);
                if (challenge != null && key != null && md5(user + key + challenge).equals(val.getString("response"))) {
                    return handshake("auth_result", OK, new JSONObject().put("id", user).put("response", "authenticated"));
                }
                return handshake("auth_result", REFUSED,
                        new JSONObject().put("response", key == null ? "user is not paired" : "wrong key"));
            }
            default:
                return new GarveRiaCommand(command.getCmdType(), command.getClasses(), command.getCmd(),
                        command.getVal(), null, null, null, null, null, OK);
        }
    }

    private static GarveRiaCommand handshake(String cmd, int code, JSONObject val) {
        return new GarveRiaCommand(1, 3, cmd, val.toString(), null, null, null, null, null, code);
    }

    private static String md5(String text) {
        return Cloud.digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }
}
