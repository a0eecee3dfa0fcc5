/*
 * Binds Java to the native "bee" library. The static block loads the library when the class is
 * initialised, and the constructor stores a listener before it calls native init. The public
 * native methods pass requests down to the library. Native events come back through the private
 * forwarding methods at the bottom, each of which hands its arguments to the stored
 * BeeJNICallback.
 */
package com.melvetro;

final class BeeJNI {

	// Load libbee.so
	static {
		// The library loads once, when the class is initialised; if it cannot be found, class
		// initialisation fails and no native method can be used.
		System.loadLibrary("bee");
	}
	
	// initialize
    private native int init();

    /**
     * This field is never null after construction, so the forwarding methods call it without
     * checking.
     */
    private BeeJNICallback mCallback;
    public BeeJNI(BeeJNICallback callback) {
        // A null listener is replaced by the no-op DEFAULT, which silently discards events instead
        // of throwing.
        mCallback = (callback != null) ? callback : BeeJNICallback.DEFAULT;
        // The listener is assigned before init runs, so any callback that arrives from init onward
        // already has a target.
        init();
    }
	
    // Set service before connecting to cloud
    public native int setCloudServerUrl(String Url);
    public native int setService(String ApiKey, String ApiSecret);
    public native int setMobileInfo(String DeviceId, String AppId);
    public native int setTimeZone(int TimeZone);
    public native String getVersion();
    public native String getUid();
    public native String getToken();
    public native int getMqttStatus();
    public native String getDescription(int error_code);

	//Connect to cloud
	public native String loginIdPw(String loginId, String UserPwd);
	public native String socialLogin(String Type, String Id, String OAuth, String Expired);
    public native int logout();

    //Connect to SSDP
    public native int ssdpEnable(int Enable);
    public native int ssdpDebug(int Enable);
    public native int ssdpSetPort(int Port);
    public native int ssdpSetProfile(String Profile);
    public native int ssdpSetSearchTarget(String SearchTarget);
    public native String getPeerJsonArrayInCurrentLAN();
    public native String getConnectedClientJsonArray();

    //P2P Message
    public native int localConnect(String PeerId);
    public native int remoteConnect(String PeerId);
    /**
     * disconnect and sendData need both the peer ID and the connection cid; pushMessage is
     * addressed by peer ID alone.
     */
    public native int disconnect(String PeerId, int Cid);
    public native int sendData(String PeerId, int Cid, byte Data[]);
    public native int pushMessage(String PeerId, byte Message[]);

	// callback functions invoked by Bee
    private int ssdpNeighborCallback() {
        // These private methods have no callers in Java and are reached from native code; each one
        // returns 0 whatever the listener does.
        mCallback.onSsdpNeighborCallback();
        return 0;
    }

    private int mqttStatusCallback(boolean Connected) {
        mCallback.onMqttStatusCallback(Connected);
        return 0;
    }

    private int remoteConnectCallback(String PeerId, int Code) {
        mCallback.onRemoteConnectCallback(PeerId, Code);
        return 0;
    }

    private int disconnectCallback(String PeerId, int Cid, int Code) {
        mCallback.onDisconnectCallback(PeerId, Cid, Code);
        return 0;
    }

    private int messageCallback(String PeerId, int Cid, byte Data[]) {
        mCallback.onMessageCallback(PeerId, Cid, Data);
        return 0;
    }

    private int serviceManagerCallback(byte [] RawData) {
        mCallback.onServiceManagerCallback(RawData);
        return 0;
    }

    private int logCallback(String File, String Tag, int Level, int Line, String Func, String Message) {
        mCallback.onLogCallback(File, Tag, Level, Line, Func, Message);
        return 0;
    }

}
