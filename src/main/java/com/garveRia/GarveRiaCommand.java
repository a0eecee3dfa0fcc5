/*
 * Holds one command as ten optional fields: three ints (command type, class, code) and seven
 * strings. It converts the command to and from a nested TLV byte form. Fields are filled through
 * setters that check range or emptiness, and -1 or null marks a field as unset; the constructor,
 * the remove methods, build and the parser all rely on that convention. build writes each set
 * field as its own TLV under a title constant, joins them in title order and wraps the result in
 * one outer TLV titled PREFIX. parser reverses this: it keeps only outer entries titled PREFIX and
 * decodes each inner run through the same setters.
 */
package com.garveRia;

import com.melvetro.utility.Log;
import com.melvetro.utility.TLV;
import com.melvetro.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GarveRiaCommand {
    private static final String TAG = "GarveRiaCommand";
    // TAG
    protected static final int PREFIX       = 0xFFFF;
    // TITLE
    protected static final int CMD_TYPE     = 0x0000;
    /**
     * The inner title constants 0x0000 through 0x0009 also fix the slot each field takes in build,
     * so encoded fields always come out in this numeric order.
     */
    protected static final int CLASS        = 0x0001;
    protected static final int CMD          = 0x0002;
    protected static final int VAL          = 0x0003;
    protected static final int PID          = 0x0004;
    protected static final int TIME         = 0x0005;
    protected static final int USER         = 0x0006;
    protected static final int NONCE        = 0x0007;
    protected static final int SERIAL       = 0x0008;
    protected static final int CODE         = 0x0009;

    /**
     * -1 marks an int field as unset and null marks a string field as unset. build, showInfo and
     * the parser's repeat check all test for exactly these values, and a setter can never store -1
     * because it accepts only 0 to 0xFFFF.
     */
    private int CMD_TYPE_VALUE      = -1;
    private int CLASS_VALUE         = -1;
    private String CMD_VALUE        = null;
    private String VAL_VALUE        = null;
    private String PID_VALUE        = null;
    private String TIME_VALUE       = null;
    private String USER_VALUE       = null;
    private String NONCE_VALUE      = null;
    private String SERIAL_VALUE     = null;
    private int CODE_VALUE          = -1;

    public GarveRiaCommand() {
    }

    /**
     * Passing -1 or null skips a field and leaves it unset. Any other value goes through its
     * setter, so an out-of-range int such as 0x10000, or an empty string, is logged and dropped
     * rather than thrown.
     */
    public GarveRiaCommand(    int cmdType, int classes,
                                 String cmd, String val, String pid,
                                 String time, String user, String nonce,
                                 String serial, int code  ) {

        if (cmdType != -1) {
            setCmdType(cmdType);
        }
        if (classes != -1) {
            setClasses(classes);
        }
        if (cmd != null) {
            setCmd(cmd);
        }
        if (val != null) {
            setVal(val);
        }
        if (pid != null) {
            setPid(pid);
        }
        if (time != null) {
            setTime(time);
        }
        if (user != null) {
            setUser(user);
        }
        if (nonce != null) {
            setNonce(nonce);
        }
        if (serial != null) {
            setSerial(serial);
        }
        if (code != -1) {
            setCode(code);
        }
    }

    public int getCmdType() {
        return CMD_TYPE_VALUE;
    }

    public int getClasses() {
        return CLASS_VALUE;
    }

    public String getCmd() {
        return CMD_VALUE;
    }

    public String getVal() {
        return VAL_VALUE;
    }

    public String getPid() {
        return PID_VALUE;
    }

    public String getTime() {
        return TIME_VALUE;
    }

    public String getUser() {
        return USER_VALUE;
    }

    public String getNonce() {
        return NONCE_VALUE;
    }

    public String getSerial() {
        return SERIAL_VALUE;
    }

    public int getCode() {
        return CODE_VALUE;
    }


    /**
     * Accepts only 0 to 0xFFFF, which matches the width of 2 that build uses when it encodes this
     * value. A value outside that range is logged, and the previous value, possibly -1, stays.
     * Returns this so calls can be chained.
     */
    public GarveRiaCommand setCmdType(int cmdType) {
        if (0x0000 <= cmdType && cmdType <= 0xFFFF) {
            CMD_TYPE_VALUE = cmdType;
        } else {
            Log.w(TAG, "CMD_TYPE (%d) is out of range (0x0000~0xFFFF)", cmdType);
        }
        return this;
    }

    /**
     * Same 0 to 0xFFFF check as setCmdType; a rejected value leaves the field unchanged.
     */
    public GarveRiaCommand setClasses(int classes) {
        if (0x0000 <= classes && classes <= 0xFFFF) {
            CLASS_VALUE = classes;
        } else {
            Log.w(TAG, "CLASS (%d) is out of range (0x0000~0xFFFF)", classes);
        }
        return this;
    }

    /**
     * Null and the empty string are both rejected with a warning and leave the field as it was.
     * The same rule holds in all seven string setters, so a set string field is never empty.
     */
    public GarveRiaCommand setCmd(String cmd) {
        if (cmd != null && cmd.length() > 0) {
            CMD_VALUE = cmd;
        } else {
            Log.w(TAG, "CMD (%s) should not be null or empty", cmd);
        }
        return this;
    }

    public GarveRiaCommand setVal(String val) {
        if (val != null && val.length() > 0) {
            VAL_VALUE = val;
        } else {
            Log.w(TAG, "VAL (%s) should not be null or empty", val);
        }
        return this;
    }

    public GarveRiaCommand setPid(String pid) {
        if (pid != null && pid.length() > 0) {
            PID_VALUE = pid;
        } else {
            Log.w(TAG, "PID (%s) should not be null or empty", pid);
        }
        return this;
    }

    public GarveRiaCommand setTime(String time) {
        if (time != null && time.length() > 0) {
            TIME_VALUE = time;
        } else {
            Log.w(TAG, "TIME (%s) should not be null or empty", time);
        }
        return this;
    }

    public GarveRiaCommand setUser(String user) {
        if (user != null && user.length() > 0) {
            USER_VALUE = user;
        } else {
            Log.w(TAG, "USER (%s) should not be null or empty", user);
        }
        return this;
    }

    public GarveRiaCommand setNonce(String nonce) {
        if (nonce != null && nonce.length() > 0) {
            NONCE_VALUE = nonce;
        } else {
            Log.w(TAG, "NONCE (%s) should not be null or empty", nonce);
        }
        return this;
    }

    public GarveRiaCommand setSerial(String serial) {
        if (serial != null && serial.length() > 0) {
            SERIAL_VALUE = serial;
        } else {
            Log.w(TAG, "SERIAL (%s) should not be null or empty", serial);
        }
        return this;
    }

    /**
     * Same range rule as the other two int fields; a rejected code leaves the previous value in
     * place.
     */
    public GarveRiaCommand setCode(int code) {
        if (0x0000 <= code && code <= 0xFFFF) {
            CODE_VALUE = code;
        } else {
            Log.w(TAG, "CODE (%d) is out of range (0x0000~0xFFFF)", code);
        }
        return this;
    }

    /**
     * The remove methods write the sentinel directly. This is the only way to return a field to
     * unset, since the setters refuse both -1 and null.
     */
    public GarveRiaCommand removeCmdType() {
        CMD_TYPE_VALUE = -1;
        return this;
    }

    public GarveRiaCommand removeClasses() {
        CLASS_VALUE = -1;
        return this;
    }

    public GarveRiaCommand removeCmd() {
        CMD_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeVal() {
        VAL_VALUE = null;
        return this;
    }

    public GarveRiaCommand removePid() {
        PID_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeTime() {
        TIME_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeUser() {
        USER_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeNonce() {
        NONCE_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeSerial() {
        SERIAL_VALUE = null;
        return this;
    }

    public GarveRiaCommand removeCode() {
        CODE_VALUE = -1;
        return this;
    }

    /**
     * Copies all ten fields into a fresh instance without calling super.clone. Later set or remove
     * calls on either object do not change the other.
     */
    @Override
    public GarveRiaCommand clone() {
        GarveRiaCommand newGarveRiaCommand = new GarveRiaCommand();

        newGarveRiaCommand.CMD_TYPE_VALUE     = this.CMD_TYPE_VALUE;
        newGarveRiaCommand.CLASS_VALUE        = this.CLASS_VALUE;
        newGarveRiaCommand.CMD_VALUE          = this.CMD_VALUE;
        newGarveRiaCommand.VAL_VALUE          = this.VAL_VALUE;
        newGarveRiaCommand.PID_VALUE          = this.PID_VALUE;
        newGarveRiaCommand.TIME_VALUE         = this.TIME_VALUE;
        newGarveRiaCommand.USER_VALUE         = this.USER_VALUE;
        newGarveRiaCommand.NONCE_VALUE        = this.NONCE_VALUE;
        newGarveRiaCommand.SERIAL_VALUE       = this.SERIAL_VALUE;
        newGarveRiaCommand.CODE_VALUE         = this.CODE_VALUE;

        return newGarveRiaCommand;
    }

    /**
     * Logs only the fields that are set, one line each, with labels padded so the values line up.
     * Returns this for chaining.
     */
    public GarveRiaCommand showInfo() {
        if (CMD_TYPE_VALUE != -1) {
            Log.i(TAG, "CMD_TYPE = " + CMD_TYPE_VALUE);
        }
        if (CLASS_VALUE != -1) {
            Log.i(TAG, "   CLASS = " + CLASS_VALUE);
        }
        if (CMD_VALUE != null) {
            Log.i(TAG, "     CMD = " + CMD_VALUE);
        }
        if (VAL_VALUE != null) {
            Log.i(TAG, "     VAL = " + VAL_VALUE);
        }
        if (PID_VALUE != null) {
            Log.i(TAG, "     PID = " + PID_VALUE);
        }
        if (TIME_VALUE != null) {
            Log.i(TAG, "    TIME = " + TIME_VALUE);
        }
        if (USER_VALUE != null) {
            Log.i(TAG, "    USER = " + USER_VALUE);
        }
        if (NONCE_VALUE != null) {
            Log.i(TAG, "   NONCE = " + NONCE_VALUE);
        }
        if (SERIAL_VALUE != null) {
            Log.i(TAG, "  SERIAL = " + SERIAL_VALUE);
        }
        if (CODE_VALUE != -1) {
            Log.i(TAG, "    CODE = " + CODE_VALUE);
        }
        return this;
    }

    /**
     * @return  Full Cloud Agent TLV
     */
    public byte[] build() {

        // Ten slots indexed in title order; the slot for an unset field stays null. length adds up
        // the exact byte count of the filled slots, so the buffer allocated below fits them with
        // no resizing.
        byte[][] tlv = new byte[10][];
        int length = 0;

        if (CMD_TYPE_VALUE != -1) {
            // Int fields pass both title and value to intToByte with width 2. String fields below
            // take their bytes from getBytes in the platform default charset, which matches new
            // String in the parser.
            tlv[0] = TLV.builder(Util.intToByte(CMD_TYPE, 2), Util.intToByte(CMD_TYPE_VALUE, 2));
            length += tlv[0].length;
        }
        if (CLASS_VALUE != -1) {
            tlv[1] = TLV.builder(Util.intToByte(CLASS, 2), Util.intToByte(CLASS_VALUE, 2));
            length += tlv[1].length;
        }
        if (CMD_VALUE != null) {
            tlv[2] = TLV.builder(Util.intToByte(CMD, 2), CMD_VALUE.getBytes());
            length += tlv[2].length;
        }
        if (VAL_VALUE != null) {
            tlv[3] = TLV.builder(Util.intToByte(VAL, 2), VAL_VALUE.getBytes());
            length += tlv[3].length;
        }
        if (PID_VALUE != null) {
            tlv[4] = TLV.builder(Util.intToByte(PID, 2), PID_VALUE.getBytes());
            length += tlv[4].length;
        }
        if (TIME_VALUE != null) {
            tlv[5] = TLV.builder(Util.intToByte(TIME, 2), TIME_VALUE.getBytes());
            length += tlv[5].length;
        }
        if (USER_VALUE != null) {
            tlv[6] = TLV.builder(Util.intToByte(USER, 2), USER_VALUE.getBytes());
            length += tlv[6].length;
        }
        if (NONCE_VALUE != null) {
            tlv[7] = TLV.builder(Util.intToByte(NONCE, 2), NONCE_VALUE.getBytes());
            length += tlv[7].length;
        }
        if (SERIAL_VALUE != null) {
            tlv[8] = TLV.builder(Util.intToByte(SERIAL, 2), SERIAL_VALUE.getBytes());
            length += tlv[8].length;
        }
        if (CODE_VALUE != -1) {
            tlv[9] = TLV.builder(Util.intToByte(CODE, 2), Util.intToByte(CODE_VALUE, 2));
            length += tlv[9].length;
        }

        // With every field unset, length is 0 and the result is an empty value wrapped under
        // PREFIX. If only CMD is set, the buffer holds exactly that one inner TLV.
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        // Walking the slot array, rather than relying on the order setters were called, keeps the
        // output in title order: CMD_TYPE first, CODE last.
        for (byte[] t : tlv) {
            if (t != null) {
                byteBuffer.put(t);
            }
        }

        // The joined inner TLVs become the value of one outer TLV titled PREFIX, which is the only
        // outer title that parser decodes.
        return TLV.builder(Util.intToByte(PREFIX, 2), byteBuffer.array());
    }

    /**
     * Splits the input into outer TLVs and turns each one titled PREFIX into its own command, in
     * input order. Outer entries with any other title are skipped without a warning, so input with
     * none of them yields an empty list. The declared TlvException comes from the outer TLV.parser
     * call and is not caught here.
     */
    public static List<GarveRiaCommand> parser(byte[] garveRiaTlvByteArray) throws TLV.TlvException {
        List<GarveRiaCommand> garveRiaCommandList = new ArrayList<GarveRiaCommand>();

        List<byte[][]> tlvList = TLV.parser(garveRiaTlvByteArray);

        for (byte[][] tv : tlvList) {
            final byte[] title = tv[0];
            final byte[] value = tv[1];

            if (Util.byteToInt(title) == PREFIX) {
                garveRiaCommandList.add(transContinuousTlvToGarveRiaCommand(value));
            }
        }
        return garveRiaCommandList;
    }

    /**
     * Decodes one run of inner TLVs into a fresh command by sending each title to its setter.
     * Decoded values therefore face the same checks as local ones: an empty string value, or an
     * int above 0xFFFF, is logged and left unset.
     */
    private static GarveRiaCommand transContinuousTlvToGarveRiaCommand(byte[] continuousTlvByteArray) {
        GarveRiaCommand garveRiaCommand = new GarveRiaCommand();
        List<byte[][]> garveRiaEachTlv = TLV.parser(continuousTlvByteArray);

        for (byte[][] tv : garveRiaEachTlv) {
            final byte[] title = tv[0];
            final byte[] value = tv[1];

            switch (Util.byteToInt(title)) {
                case CMD_TYPE:{
                    // On a repeated title, the warning shows the old and new values, and the later
                    // value replaces the earlier one if the setter accepts it. For example,
                    // CMD_TYPE 1 followed by CMD_TYPE 2 leaves 2.
                    int CMD_TYPE_VALUE = Util.byteToInt(value);
                    if (garveRiaCommand.getCmdType() != -1) {
                        showWarning("CMD_TYPE", garveRiaCommand.getCmdType(), CMD_TYPE_VALUE);
                    }
                    garveRiaCommand.setCmdType(CMD_TYPE_VALUE);
                    break;
                }
                case CLASS: {
                    int CLASS_VALUE = Util.byteToInt(value);
                    if (garveRiaCommand.getClasses() != -1) {
                        showWarning("CLASS", garveRiaCommand.getClasses(), CLASS_VALUE);
                    }
                    garveRiaCommand.setClasses(CLASS_VALUE);
                    break;
                }
                case CMD : {
                    // The whole value array becomes the string, decoded with the platform default
                    // charset just as build encoded it.
                    String CMD_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getCmd() != null) {
                        showWarning("CMD", garveRiaCommand.getCmd(), CMD_VALUE);
                    }
                    garveRiaCommand.setCmd(CMD_VALUE);
                    break;
                }
                case VAL: {
                    String VAL_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getVal() != null) {
                        showWarning("VAL", garveRiaCommand.getVal(), VAL_VALUE);
                    }
                    garveRiaCommand.setVal(VAL_VALUE);
                    break;
                }
                case PID: {
                    String PID_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getPid() != null) {
                        showWarning("PID", garveRiaCommand.getPid(), PID_VALUE);
                    }
                    garveRiaCommand.setPid(PID_VALUE);
                    break;
                }
                case TIME: {
                    String TIME_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getTime() != null) {
                        showWarning("TIME", garveRiaCommand.getTime(), TIME_VALUE);
                    }
                    garveRiaCommand.setTime(TIME_VALUE);
                    break;
                }
                case USER: {
                    String USER_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getUser() != null) {
                        showWarning("USER", garveRiaCommand.getUser(), USER_VALUE);
                    }
                    garveRiaCommand.setUser(USER_VALUE);
                    break;
                }
                case NONCE: {
                    String NONCE_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getNonce() != null) {
                        showWarning("NONCE", garveRiaCommand.getNonce(), NONCE_VALUE);
                    }
                    garveRiaCommand.setNonce(NONCE_VALUE);
                    break;
                }
                case SERIAL: {
                    String SERIAL_VALUE = new String(value, 0, value.length);
                    if (garveRiaCommand.getSerial() != null) {
                        showWarning("SERIAL", garveRiaCommand.getSerial(), SERIAL_VALUE);
                    }
                    garveRiaCommand.setSerial(SERIAL_VALUE);
                    break;
                }
                case CODE: {
                    int CODE_VALUE = Util.byteToInt(value);
                    if (garveRiaCommand.getCode() != -1) {
                        showWarning("CODE", garveRiaCommand.getCode(), CODE_VALUE);
                    }
                    garveRiaCommand.setCode(CODE_VALUE);
                    break;
                }
                // Unknown titles are logged with their raw bytes and otherwise ignored, so the
                // rest of the run still decodes.
                default: {
                    Log.w(TAG, "Unknown Title");
                    Util.showByteArray(title, "title");
                }
            }
        }
        return garveRiaCommand;
    }

    /**
     * Converts both int values to decimal strings and hands them to the string overload, so both
     * overloads log the same message.
     */
    private static void showWarning(String title, int oldValue, int newValue) {
        showWarning(title, String.valueOf(oldValue), String.valueOf(newValue));
    }

    private static void showWarning(String title, String oldValue, String newValue) {
        Log.w(TAG, "%s is repeated. Replace value from '%s' to '%s'", title, oldValue, newValue);
    }
}
