/*
 * Runs a native peer-to-peer and cloud engine (BeeJNI) behind an asynchronous API. Each request
 * method packs its arguments into a Bundle, tags a Message with an ACTION ordinal and posts it to
 * a Handler on one HandlerThread. That thread's handleMessage checks the inputs, makes the
 * blocking native or HTTP call and reports through the caller's callback, and because it has one
 * looper, requests run one at a time in the order they were posted. Configuration and query
 * methods such as the cloud URL, service keys, mobile info, SSDP settings and peer lists call the
 * native layer directly on the caller's thread. The native layer reports back through the public
 * on...Callback methods, which forward events to the BeeCallback given at construction and match
 * remote-connect outcomes to callbacks through a map keyed by peer id.
 */
package com.melvetro;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.melvetro.callback.AddDeviceCallback;
import com.melvetro.callback.BeeCallback;
import com.melvetro.callback.ConnectCallback;
import com.melvetro.callback.DisconnectCallback;
import com.melvetro.callback.EditDeviceCallback;
import com.melvetro.callback.GetDeviceListCallback;
import com.melvetro.callback.GetDeviceListCallbackJ;
import com.melvetro.callback.LoginCallback;
import com.melvetro.callback.LogoutCallback;
import com.melvetro.callback.RegistrationCallback;
import com.melvetro.callback.RemoveDeviceCallback;
import com.melvetro.callback.ResetPasswordCallback;
import com.melvetro.callback.SendDataCallback;
import com.melvetro.utility.Log;
import com.melvetro.utility.Util;
import com.google.gson.Gson;
import com.fenraRio.AddDevice;
import com.fenraRio.Define;
import com.fenraRio.EditDevice;
import com.fenraRio.GetDeviceList;
import com.fenraRio.RemoveDevice;
import com.fenraRio.UserRegistration;
import com.fenraRio.UserResetPassword;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unqualified constants used here (ERR_SUCCESS, ERR_FAILURE, LOG_ERROR, LOG_WARN, LOG_INFO)
 * are not declared in this class, so they come from AbstractBee or a type it implements. Every
 * call into user code is wrapped in try/catch, so a callback that throws is logged through
 * showCallbackExceptionLog and the request or event still completes.
 */
public class Bee extends AbstractBee {
    
    private static final String TAG = "Bee-Android";
    /**
     * Only gates the extra INFO lines in setMobileInfo(Context) that report the chosen app id and
     * device id.
     */
    private static final boolean DEBUG = true;
    
    /**
     * The key and secret start empty and are replaced by setService. They are read on the handler
     * thread to build the cloud request parameters, where the secret is joined to the current time
     * and hashed as the request signature.
     */
    private String mApiKey = "";
    private String mApiSecret = "";
    /**
     * Never null once setCallback has run, because a null argument is replaced with
     * BeeCallback.DEFAULT, so event forwarding needs no null checks.
     */
    private BeeCallback mBeeCallback;
    /**
     * Built with this instance; the methods under the JNI Callback heading at the end of the class
     * are the entry points that receive its events.
     */
    private BeeJNI mBeeJNI;
    /**
     * Started in the constructor, and its looper backs mHandler, so every queued action runs
     * serially on this single thread and a slow native or HTTP call delays everything queued after
     * it.
     */
    private HandlerThread mThread = new HandlerThread("BeeThread");
    private Handler mHandler;
    /**
     * Written on the handler thread when a remote connect starts and emptied from
     * onRemoteConnectCallback on the native thread, so a concurrent map is used. Keys are peer ids
     * exactly as given, and lookups are case-sensitive.
     */
    private Map<String, ConnectCallback> mConnectCallbackMap = new ConcurrentHashMap <String, ConnectCallback>();
    
    
    /**
     * Each constant's ordinal() becomes Message.what, and handleMessage compares against the same
     * ordinal() values, so the numbers only have to agree inside this class. A new action needs
     * both a sender method and a matching branch in handleMessage, or it ends in the
     * unknown-action log.
     */
    private enum ACTION {
            LOGIN,SOCIAL_LOGIN, LOGOUT, LOCAL_CONNECT, REMOTE_CONNECT, DISCONNECT, 
            SEND_DATA, PUSH_MESSAGE, REGISTRATION_BY_EMAIL, RESET_PASSWORD,
            GET_DEVICE_LIST, ADD_DEVICE, REMOVE_DEVICE, EDIT_DEVICE
    }

    /**
     * Stored under "returnType" so the single GET_DEVICE_LIST branch knows which callback
     * interface msg.obj implements: DEVICE_LIST means GetDeviceListCallback and RAW_JSON means
     * GetDeviceListCallbackJ.
     */
    private enum RETURN_TYPE {
            DEVICE_LIST, RAW_JSON
    }
    
    /**
     * Substitutes BeeCallback.DEFAULT for null, so later calls such as onLogCallback or
     * onDataReceived can use mBeeCallback directly.
     */
    protected void setCallback(BeeCallback callback) {
        mBeeCallback = (callback == null)? BeeCallback.DEFAULT : callback;
    }
    
    /**
     * Delegates with a null callback, which setCallback turns into BeeCallback.DEFAULT.
     */
    protected Bee() {
        this(null);
    }
    
    /**
     * The callback is installed first so mBeeCallback is usable before the native wrapper exists.
     * The thread must be started before getLooper is called, because HandlerThread only has a
     * looper once it is running.
     */
    public Bee(BeeCallback callback) {
        setCallback(callback);
        mBeeJNI = new BeeJNI(this);
        mThread.start(); 
        
        mHandler = new Handler (mThread.getLooper()){
            // Dispatches on msg.what through a chain of ifs in which every branch returns.
            // Arguments come from msg.getData() and the callback from msg.obj, which the public
            // senders never leave null. Validation happens here rather than in the sender, so bad
            // input is reported through the callback's failure method with ERR_FAILURE instead of
            // as a thrown exception.
            @Override
            public void handleMessage(Message msg) {
                // Login Action
                if (msg.what == ACTION.LOGIN.ordinal()) {
                    // The "id" and "password" keys must match the ones login() writes into the
                    // Bundle; a mismatched key reads back as null and fails the empty check below.
                    Bundle bundleData = msg.getData();
                    String loginId = bundleData.getString("id");
                    String password = bundleData.getString("password");
                    LoginCallback loginCallback = (LoginCallback)msg.obj;
                    
                    if (loginId == null || loginId.length() == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "Login id should not be null or empty"); 
                        // On a validation failure the id passed back is the raw value, so it can
                        // be null or empty in onFailure.
                        invokeLoginFailureCallback (loginCallback, loginId, ERR_FAILURE);
                        return;
                    }
                    if (password == null || password.length() == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "Login password should not be null or empty");
                        invokeLoginFailureCallback (loginCallback, loginId, ERR_FAILURE);
                        return;
                    }
                    // Blocking native call that returns a JSON string; the rest of the branch
                    // reads it twice, once for the return code and once as the full response.
                    String jsonResponse = mBeeJNI.loginIdPw(loginId, password);
                    
                    // check return code
                    try {
                        // A response that is not JSON, or that has no integer "return_code",
                        // throws JSONException and is reported as ERR_FAILURE. A parsed code other
                        // than ERR_SUCCESS is passed through unchanged, so the caller sees the
                        // native error code.
                        JSONObject obj = new JSONObject(jsonResponse);
                        int returnCode = obj.getInt("return_code");
                        if (returnCode != ERR_SUCCESS) {
                            invokeLoginFailureCallback (loginCallback, loginId, returnCode);
                            return;
                        }
                    } catch (JSONException jsonException) {
                        invokeLoginFailureCallback (loginCallback, loginId, ERR_FAILURE);
                        return;
                    }
                    
                    // success
                    LoginCallback.LoginResponse loginResponse = null;
                    try {
                        // Gson maps the same JSON onto LoginResponse. Its parse errors are
                        // unchecked exceptions, hence the broad catch, and any such failure
                        // becomes ERR_FAILURE after the message is logged.
                        loginResponse = new Gson().fromJson(jsonResponse, LoginCallback.LoginResponse.class);
                    }
                    catch (Exception jsonException) {
                        invokeLogCallback(TAG, LOG_ERROR, "Login: " + jsonException.getMessage());
                        invokeLoginFailureCallback (loginCallback, loginId, ERR_FAILURE);
                        return;
                    }
                    try {
                        // onSuccess receives the id the caller supplied, not a value from the
                        // response.
                        loginCallback.onSuccess(loginId, loginResponse);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("LoginCallback.onSuccess", e);
                    }
                    return;
                }
                
                // Social Login Action
                if (msg.what == ACTION.SOCIAL_LOGIN.ordinal()) {
                    // The keys read here must match the ones socialLogin() writes; this branch has
                    // the same two-stage response handling as the login branch above.
                    Bundle bundleData = msg.getData();
                    String socialType = bundleData.getString("social_type");
                    String socialId = bundleData.getString("social_id");
                    String socialUsername = bundleData.getString("social_username");
                    String socialJsonInfo = bundleData.getString("social_json_info");
                    LoginCallback loginCallback = (LoginCallback)msg.obj;
                    
                    // Type, id and username must be non-empty, but social_json_info is passed on
                    // unchecked and may be null.
                    if (socialType == null || socialType.length() == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "social type should not be null or empty"); 
                        // Failures in this branch report socialId as the id, even when socialType
                        // or socialUsername is the field that failed, and it may itself be null.
                        invokeLoginFailureCallback (loginCallback, socialId, ERR_FAILURE);
                        return;
                    }
                    if (socialId == null || socialId.length() == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "social id should not be null or empty");
                        invokeLoginFailureCallback (loginCallback, socialId, ERR_FAILURE);
                        return;
                    }
                    if (socialUsername == null || socialUsername.length() == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "social username should not be null or empty");
                        invokeLoginFailureCallback (loginCallback, socialId, ERR_FAILURE);
                        return;
                    }
                    String jsonResponse = mBeeJNI.socialLogin(socialType, socialId, socialUsername, socialJsonInfo);
                    
                    // check return code
                    try {
                        JSONObject obj = new JSONObject(jsonResponse);
                        int returnCode = obj.getInt("return_code");
                        if (returnCode != ERR_SUCCESS) {
                            invokeLoginFailureCallback (loginCallback, socialId, returnCode);
                            return;
                        }
                    } catch (JSONException jsonException) {
                        invokeLoginFailureCallback (loginCallback, socialId, ERR_FAILURE);
                        return;
                    }
                    
                    // success
                    LoginCallback.LoginResponse loginResponse = null;
                    try {
                        loginResponse = new Gson().fromJson(jsonResponse, LoginCallback.LoginResponse.class);
                    }
                    catch (Exception jsonException) {
                        invokeLogCallback(TAG, LOG_ERROR, "Login: " + jsonException.getMessage());
                        invokeLoginFailureCallback (loginCallback, socialId, ERR_FAILURE);
                        return;
                    }
                    try {
                        // Success is reported under socialId, the same key the failure paths use.
                        loginCallback.onSuccess(socialId, loginResponse);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("LoginCallback.onSuccess", e);
                    }
                    return;
                }

                // Logout Action
                if (msg.what == ACTION.LOGOUT.ordinal()) {
                    // Logout has no failure callback: a non-success native result is only logged,
                    // with its text from getDescription, and onCompleted is called in every case.
                    LogoutCallback logoutCallback = (LogoutCallback)msg.obj;
                    
                    // logout error
                    int result = mBeeJNI.logout();
                    if(result != ERR_SUCCESS) {
                        invokeLogCallback(TAG, LOG_WARN, "Logout Failed: %s", getDescription(result));
                    }
                    
                    try {
                        logoutCallback.onCompleted();
                    } catch( Exception e ) {
                        showCallbackExceptionLog("LogoutCallback.onCompleted", e);
                    }
                                
                    return;
                }
                
                // Local Connect Action
                if (msg.what == ACTION.LOCAL_CONNECT.ordinal()) {
                    // Local connect runs synchronously: the native call's result decides success
                    // or failure within this message.
                    Bundle bundleData = msg.getData();
                    String peerId = bundleData.getString("peerId");
                    ConnectCallback connectCallback = (ConnectCallback)msg.obj;
                    
                    // A null or empty peer id fails with ERR_FAILURE before any native call.
                    if((peerId == null) || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Connect id should not be null or empty");
                        invokeConnectFailureCallback (connectCallback, peerId, ERR_FAILURE);
                        return;
                    }
                    
                    // After a successful local connect the connection id is found by scanning the
                    // connected-peer list. If no entry with that id and a positive cid exists,
                    // onSuccess receives -1.
                    int result = mBeeJNI.localConnect(peerId);
                    if(result == ERR_SUCCESS) {
                        invokeConnectSuccessCallback(connectCallback, peerId, getFirstLocalConnectionCid(peerId));
                    } else {
                        invokeConnectFailureCallback(connectCallback, peerId, result);
                    }
                    
                    return;
                }
                
                // Remote Connect Action
                if (msg.what == ACTION.REMOTE_CONNECT.ordinal()) {
                    // Unlike the local branch, success is not reported here; only an immediate
                    // failure is.
                    Bundle bundleData = msg.getData();
                    String peerId = bundleData.getString("peerId");
                    ConnectCallback connectCallback = (ConnectCallback) msg.obj;
                                    
                    if((peerId == null) || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Connect id should not be null or empty");
                        invokeConnectFailureCallback (connectCallback, peerId, ERR_FAILURE);
                        return;
                    }
                    
                    // The outcome arrives through onRemoteConnectCallback, on the native thread, which
                    // looks up the callback by peer id; it may come before remoteConnect returns, so
                    // the callback is stored first. The map holds one callback per peer, so a second
                    // remote connect to the same peer before the first answer replaces the earlier one.
                    mConnectCallbackMap.put(peerId, connectCallback);
                    int result = mBeeJNI.remoteConnect(peerId);
                    if(result != ERR_SUCCESS) {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // callback, so an entry that a newer request for the same peer put there
                        // is kept.
                        mConnectCallbackMap.remove(peerId, connectCallback);
                        invokeConnectFailureCallback(connectCallback, peerId, result);
                        return;
                    }
                    // A zero result only means the remote attempt was started.
                    return;
                }
                
                // Disconnect Action
                if (msg.what == ACTION.DISCONNECT.ordinal()) {
                    // Disconnect looks up the cid itself, because the public disconnect() only
                    // takes a peer id.
                    Bundle bundleData = msg.getData();
                    String peerId = bundleData.getString("peerId");
                    DisconnectCallback disconnectCallback = (DisconnectCallback)msg.obj;
                    
                    if((peerId == null) || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Disconnect peerId shoud not be null or empty");
                        // The empty-id failure reports cid 0, while the other paths report
                        // whatever getFirstLocalConnectionCid returned.
                        invokeDisconnectFailureCallback(disconnectCallback, peerId, 0, ERR_FAILURE);
                        return;
                    }
                    
                    // For a peer with no matching local connection this is -1, and -1 is what the
                    // native disconnect then receives.
                    int cid = getFirstLocalConnectionCid(peerId);
                    int result = mBeeJNI.disconnect(peerId, cid);
                    
                    if(result != ERR_SUCCESS) {
                        invokeDisconnectFailureCallback(disconnectCallback, peerId, cid, result);
                        return;
                    }
                    
                    try {
                        // onSuccess gets the cid that was looked up before the disconnect, since
                        // the connection is gone afterwards.
                        disconnectCallback.onSuccess(peerId, cid);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("DisconnectCallback.onSuccess", e);
                    }
                    
                    return;
                }
                
                // Send Data Action
                if (msg.what == ACTION.SEND_DATA.ordinal()) {
                    Bundle bundleData = msg.getData();
                    String peerId = bundleData.getString("peerId");
                    // The lookup runs before validation; for a null peer id it returns -1 at once,
                    // so the early failure callbacks below then receive -1.
                    int cid = getFirstLocalConnectionCid(peerId);
                    byte[] data = bundleData.getByteArray("data");
                    SendDataCallback sendDataCallback = (SendDataCallback)msg.obj;
                    
                    if((peerId == null) || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "sendData: peerId shoud not be null or empty");
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                    
                    // Empty payloads are rejected here, so the native sendData only ever sees a
                    // non-null array with at least one byte.
                    if((data == null) || (data.length == 0)) {
                        invokeLogCallback(TAG, LOG_ERROR, "sendData: data shoud not be null or empty");
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                                        
                    // Sends over the first local connection found for the peer; with no local
                    // connection the native call gets cid -1 and its result decides the outcome.
                    int result = mBeeJNI.sendData(peerId, cid, data);
                    if(result != ERR_SUCCESS) {
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, result);
                        return;
                    }
                    
                    
                    try {
                        // Success means the native call returned ERR_SUCCESS; the same array is
                        // handed back to the caller.
                        sendDataCallback.onSuccess(peerId, cid, data);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("SendDataCallback.onSuccess", e);
                    }
                    
                    return;
                }
                
                // Push Message Action
                if (msg.what == ACTION.PUSH_MESSAGE.ordinal()) {
                    Bundle bundleData = msg.getData();
                    String peerId = bundleData.getString("peerId");
                    // Push messages do not go over a local connection, so cid is fixed at -1 and
                    // every SendDataCallback call from this branch reports -1.
                    int cid = -1;
                    byte[] data = bundleData.getByteArray("data");
                    SendDataCallback sendDataCallback =(SendDataCallback) msg.obj;
                    
                    if((peerId == null) || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "pushMessage: peerId shoud not be null or empty");     
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                    
                    if((data == null) || (data.length == 0)) {
                        invokeLogCallback(TAG, LOG_ERROR, "pushMessage: data shoud not be null or empty");
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                                        
                    // Only the peer id and payload go to the native layer; no connection id is
                    // involved.
                    int result = mBeeJNI.pushMessage(peerId, data);
                    if(result != ERR_SUCCESS) {
                        invokeSendDataFailureCallback(sendDataCallback, peerId, cid, data, result);
                        return;
                    }
                    
                    try {
                        sendDataCallback.onSuccess(peerId, cid, data);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("SendDataCallback.onSuccess", e);
                    }
                    
                    return;
                }
                
                // User Registration By Email Action
                if (msg.what == ACTION.REGISTRATION_BY_EMAIL.ordinal()) {
                    // The timeout comes from getInt, so a Bundle without the key would give 0;
                    // both registration overloads always set it.
                    Bundle bundleData = msg.getData();
                    String userName = bundleData.getString("userName");
                    String userPassword = bundleData.getString("userPassword");
                    String userEmail = bundleData.getString("userEmail");
                    String serviceName = bundleData.getString("serviceName");
                    int timeout = bundleData.getInt("timeout");
                    RegistrationCallback registrationCallback= 
                            (RegistrationCallback)msg.obj;
                    
                    // The fixed "EMAIL" type, null slots and false flag are passed as the
                    // arguments for this registration mode; only password, email, user name,
                    // service name and timeout come from the caller.
                    UserRegistration.Result result =
                            UserRegistration.run("EMAIL",
                                                 null,
                                                 null,
                                                 userPassword,
                                                 null,
                                                 userEmail,
                                                 userName,
                                                 serviceName,
                                                 false,
                                                 timeout);
                    
                    // Either 1235 or 1212 counts as success, and the result's keyStore goes to
                    // onSuccess. Any other status code, together with the result's message, goes
                    // to onFailure.
                    if (result.statusCode == 1235 ||
                        result.statusCode == 1212) {
                        try {
                            registrationCallback.onSuccess(userName, result.keyStore);
                        } catch( Exception e ) {
                            showCallbackExceptionLog("RegistationCallback.onSuccess", e);
                        }
                        return;
                    }
                    
                    try {
                        registrationCallback.onFailure(userName, 
                                                      result.statusCode, 
                                                      result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("RegistationCallback.onFailure", e);
                    }
                    return;
                }
                
                // Reset Password Action
                if (msg.what == ACTION.RESET_PASSWORD.ordinal()) {
                    // No input checks happen in this branch; null or empty values go straight to
                    // UserResetPassword.run, and its status code decides the outcome.
                    Bundle bundleData = msg.getData();
                    String userName = bundleData.getString("userName");
                    String userEmail = bundleData.getString("userEmail");
                    int timeout = bundleData.getInt("timeout");
                    ResetPasswordCallback resetPasswordCallback = 
                            (ResetPasswordCallback)msg.obj;
                    
                    UserResetPassword.Result result =
                            UserResetPassword.run(userName, userEmail, timeout);
                    
                    // Only status 1200 is success; every other code goes to onFailure with the
                    // result's message.
                    if (result.statusCode == 1200) {
                        try {
                            resetPasswordCallback.onSuccess(userName, userEmail);
                        } catch( Exception e ) {
                            showCallbackExceptionLog("ResetPasswordCallback.onSuccess", e);
                        }
                        return;
                    }
                    
                    try {
                        resetPasswordCallback.onFailure(userName, 
                                                      userEmail,
                                                      result.statusCode, 
                                                      result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("ResetPasswordCallback.onFailure", e);
                    }
                    return;
                }
                
                // Get Device List From Cloud Action
                if (msg.what == ACTION.GET_DEVICE_LIST.ordinal()) {
                    Bundle bundleData = msg.getData();
                    // This value selects the cast of msg.obj below; each getDeviceListFromCloud
                    // overload writes the type that matches the callback it puts in msg.obj.
                    int returnType = bundleData.getInt("returnType");
                    int timeout = bundleData.getInt("timeout");
                    
                    // The signature is the SHA-1 of the secret followed by this millisecond time
                    // as decimal text, and the same time string is sent with it. For example, with
                    // secret "abc" and time 123 the hashed text is "abc123" and the timestamp
                    // parameter is "123".
                    long time = System.currentTimeMillis();
                    // getToken() returns null when the native layer has no token, so a request
                    // made before login carries a null token.
                    GetDeviceList.RequestParams params = new GetDeviceList.RequestParams(getToken(),
                                                             mApiKey,
                                                             Util.getSHA1(mApiSecret + time),
                                                             String.valueOf(time));
                    
                    GetDeviceList.Result result = GetDeviceList.run(params, timeout);
                    
                    // Status 1232 is success. The DEVICE_LIST form receives the parsed deviceList
                    // and the RAW_JSON form receives the rawJSON string.
                    if (result.statusCode == 1232) {
                        try {
                            if (returnType == RETURN_TYPE.DEVICE_LIST.ordinal())
                                ((GetDeviceListCallback)msg.obj).onSuccess(result.deviceList);
                            else if (returnType == RETURN_TYPE.RAW_JSON.ordinal())
                                ((GetDeviceListCallbackJ)msg.obj).onSuccess(result.rawJSON);
                        } catch( Exception e ) {
                            showCallbackExceptionLog("GetDeviceListCallback.onSuccess", e);
                        }
                        return;
                    }
                    
                    try {
                        if (returnType == RETURN_TYPE.DEVICE_LIST.ordinal())
                            ((GetDeviceListCallback)msg.obj).onFailure(result.statusCode, result.message);
                        else if (returnType == RETURN_TYPE.RAW_JSON.ordinal())
                            ((GetDeviceListCallbackJ)msg.obj).onFailure(result.statusCode, result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("GetDeviceListCallback.onFailure", e);
                    }
                    return;
                }
                
                // Add Device From Cloud Action
                if (msg.what == ACTION.ADD_DEVICE.ordinal()) {
                    // The MAC and pin code are read here but never checked.
                    Bundle bundleData = msg.getData();
                    String deviceMac = bundleData.getString("deviceMac");
                    String devicePinCode = bundleData.getString("devicePinCode");
                    String deviceType = bundleData.getString("deviceType");
                    String deviceName = bundleData.getString("deviceName");
                    int timeout = bundleData.getInt("timeout");
                    AddDeviceCallback addDeviceCallback = 
                            (AddDeviceCallback)msg.obj;
                    
                    // Only the type and name go into the device-info object. If a put fails, the
                    // error and the partly built object are logged and the request still goes out.
                    JSONObject deviceInfo = new JSONObject();
                    try {
                        deviceInfo.put("type", deviceType);
                        deviceInfo.put("name", deviceName);
                    } catch( JSONException e) {
                        invokeLogCallback(TAG, LOG_ERROR, "addDevice: " + e.getMessage());
                        invokeLogCallback(TAG, LOG_INFO, "device info: " + deviceInfo.toString());
                    }
                    
                    long time = System.currentTimeMillis();
                    // The request is signed the same way as in the device-list branch, with the
                    // SHA-1 of secret plus millisecond time and the same time as text.
                    AddDevice.RequestParams params = 
                            new AddDevice.RequestParams(deviceMac,
                                                                           devicePinCode,
                                                                           deviceInfo,
                                                                           true,
                                                                           getToken(),
                                                                           mApiKey,
                                                                           Util.getSHA1(mApiSecret + time),
                                                                           String.valueOf(time));
                    
                    AddDevice.Result result = AddDevice.run(params, timeout);
                    
                    // Only 1231 is success, and onSuccess receives the MAC the caller gave plus
                    // the key from the result.
                    if (result.statusCode == 1231) {
                        try {
                            addDeviceCallback.onSuccess(deviceMac, result.key);
                        } catch( Exception e ) {
                            showCallbackExceptionLog("AddDeviceCallback.onSuccess", e);
                        }
                        return;
                    }
                    
                    try {
                        addDeviceCallback.onFailure(deviceMac, 
                                                    result.statusCode, 
                                                    result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("AddDeviceCallback.onFailure", e);
                    }
                    return;
                }
                
                // Remove Device From Cloud Action
                if (msg.what == ACTION.REMOVE_DEVICE.ordinal()) {
                    Bundle bundleData = msg.getData();
                    String deviceMac = bundleData.getString("deviceMac");
                    int timeout = bundleData.getInt("timeout");
                    RemoveDeviceCallback removeDeviceCallback = 
                            (RemoveDeviceCallback)msg.obj;
                    
                    // The same secret-plus-time signature scheme as the other cloud branches.
                    long time = System.currentTimeMillis();
                    RemoveDevice.RequestParams params =
                            new RemoveDevice.RequestParams(deviceMac,
                                                                              getToken(),
                                                                              mApiKey,
                                                                              Util.getSHA1(mApiSecret + time),
                                                                              String.valueOf(time));
                    
                    RemoveDevice.Result result = RemoveDevice.run(params, timeout);
                    
                    // Only 1234 is success.
                    if (result.statusCode == 1234) {
                        try {
                            removeDeviceCallback.onSuccess(deviceMac);
                        } catch( Exception e ) {
                            showCallbackExceptionLog("RemoveDeviceCallback.onSuccess", e);
                        }   
                        return;
                    }
                    
                    try {
                        removeDeviceCallback.onFailure(deviceMac, 
                                                       result.statusCode, 
                                                       result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("RemoveDeviceCallback.onFailure", e);
                    }
                    return;
                }
                
                // Edit Device From Cloud Action
                if (msg.what == ACTION.EDIT_DEVICE.ordinal()) {
                    Bundle bundleData = msg.getData();
                    String deviceID = bundleData.getString("deviceID");
                    // Unlike the add branch, deviceInfo arrives as a caller-built string and is
                    // passed through unchanged.
                    String deviceInfo = bundleData.getString("deviceInfo");
                    int timeout = bundleData.getInt("timeout");
                    EditDeviceCallback editDeviceCallback = 
                            (EditDeviceCallback)msg.obj;
                    
                    long time = System.currentTimeMillis();
                    // Here the token comes before the device id in the argument list, unlike the
                    // other RequestParams constructors.
                    EditDevice.RequestParams params = 
                        new EditDevice.RequestParams(getToken(),
                                                                             deviceID,
                                                                             mApiKey,
                                                                             Util.getSHA1(mApiSecret + time),
                                                                             String.valueOf(time),
                                                                             deviceInfo);
                    
                    EditDevice.Result result = EditDevice.run(params, timeout);
                    
                    // Only 1213 is success; onSuccess takes no arguments.
                    if (result.statusCode == 1213) {
                        try {
                            editDeviceCallback.onSuccess();
                        } catch( Exception e ) {
                            showCallbackExceptionLog("EditDeviceCallback.onSuccess", e);
                        }
                        return;
                    }
                    
                    try {
                        editDeviceCallback.onFailure(result.statusCode, result.message);
                    } catch( Exception e ) {
                        showCallbackExceptionLog("EditDeviceCallback.onFailure", e);
                    }
                    return;
                }
            
                // Unknown action
                invokeLogCallback(TAG, LOG_ERROR, "Unknown Action " + msg.what);
            }   
        };
    }
    
    /**
     * The URL is set both in the native layer and through the static Define setter, so that value
     * is shared by every instance in the process. A null or empty URL is logged and ignored.
     */
    @Override
    public void setCloudServerUrl(String url) {
        if ( (url == null) || (url.length() == 0) ) {
            invokeLogCallback(TAG, LOG_ERROR, "setCloudServerUrl: url should not be null or empty"); 
            return;
        }
        mBeeJNI.setCloudServerUrl(url);
        Define.setCloudServerUrl(url);
    }
    
    /**
     * No validation: the values are stored for the Java cloud requests and also handed to the
     * native layer. A later call replaces both.
     */
    @Override
    public void setService(String apiKey, String apiSecret) {
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mBeeJNI.setService(apiKey, apiSecret);
    }
    
    /**
     * Picks a device id from the phone's IMEI, falling back to the Wi-Fi MAC address, and passes
     * it with the package name to setMobileInfo(String, String).
     */
    @Override
    public void setMobileInfo(Context context) {
        if(context == null) {
            invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo: context should not be null");
            return;
        }
       
        try {
            String phoneIMEI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            String macAddress = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
           
            // Fails only when both ids are null; one available source is enough.
            if(phoneIMEI == null && macAddress == null) {
                invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo: get Phone IMEI and Mac Address all failed");
                return;
            }
           
            String appId = context.getPackageName();
            if (appId == null) {
                invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo: get App Package Name failed");
                return;
            }
                
            // The IMEI wins when present. A MAC is used with its colons removed, so
            // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            String deviceId = (phoneIMEI != null)? phoneIMEI : macAddress.replaceAll(":", "");
            String idType = (phoneIMEI != null)? "Phone IMEI" : "Mac Address";
            if(DEBUG) {
                invokeLogCallback(TAG, LOG_INFO, "APP ID: %s", appId);
                invokeLogCallback(TAG, LOG_INFO, "DEVICE ID: %s (%s)", deviceId, idType);
            }
            
            setMobileInfo(deviceId, appId);
           
        } catch(SecurityException e) {
            invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo throw Security Exception:");
            invokeLogCallback(TAG, LOG_ERROR, "-------------------------------------------------------------------");
            invokeLogCallback(TAG, LOG_ERROR, "Please ensure to add Permission 'READ_PHONE_STATE' and 'ACCESS_WIFI_STATE' to AndroidManifest.xml");
            invokeLogCallback(TAG, LOG_WARN, e.getMessage());
            invokeLogCallback(TAG, LOG_ERROR, "-------------------------------------------------------------------");
        }
    }
    
    /**
     * Both values must be non-empty; otherwise the call is logged and the native layer is not
     * touched.
     */
    @Override
    public void setMobileInfo(String deviceId, String appId) {
        if(deviceId == null || deviceId.length() == 0) {
            invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo: deviceId should not be null or empty");
            return;
        }
        if(appId == null || appId.length() == 0) {
            invokeLogCallback(TAG, LOG_ERROR, "setMobileInfo: appId should not be null or empty");
            return;
        }      
        mBeeJNI.setMobileInfo(deviceId, appId);
    }

    /**
     * The offset in minutes goes to the native layer unchanged.
     */
    @Override
    public void setTimeZone(int vTzMinute) {
        mBeeJNI.setTimeZone(vTzMinute);
    }

    @Override
    public String getVersion() {
        return mBeeJNI.getVersion();
    }

    /**
     * Maps the native layer's empty-string "no uid" answer to null.
     */
    @Override
    public String getUid() {
        String uid = mBeeJNI.getUid();
        return uid.equals("")? null : uid;
    }
    
    /**
     * Same empty-to-null mapping; the cloud branches in handleMessage use this value as the
     * request token.
     */
    @Override
    public String getToken() {
        String token = mBeeJNI.getToken();
        return token.equals("")? null : token;
    }
    
    /**
     * The native status is an int, and only 1 counts as connected; any other value gives false.
     */
    @Override
    public boolean getMqttStatus() {
        return mBeeJNI.getMqttStatus() == 1;
    }

    @Override
    public String getDescription(int code) {
        return mBeeJNI.getDescription(code);
    }
 
    /**
     * Returns at once; the result arrives later on the handler thread. A null callback is replaced
     * with LoginCallback.DEFAULT so handleMessage can call it unchecked.
     */
    @Override
    public void login(String id, String password, LoginCallback loginCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("id", id);
        bundleData.putString("password", password);
        
        Message msg = Message.obtain();
        msg.what = ACTION.LOGIN.ordinal();
        msg.setData(bundleData);
        msg.obj = (loginCallback == null)? LoginCallback.DEFAULT : loginCallback;
        
        mHandler.sendMessage(msg);
    }
    
    /**
     * The four Bundle keys must match those read in the SOCIAL_LOGIN branch; social_json_info may
     * be null.
     */
    @Override
    public void socialLogin(String socialType, String socialId, String socialUsername,
                            String socialJsonInfo, LoginCallback loginCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("social_type", socialType);
        bundleData.putString("social_id", socialId);
        bundleData.putString("social_username", socialUsername);
        bundleData.putString("social_json_info", socialJsonInfo);
        
        Message msg = Message.obtain();
        msg.what = ACTION.SOCIAL_LOGIN.ordinal();
        msg.setData(bundleData);
        msg.obj = (loginCallback == null)? LoginCallback.DEFAULT : loginCallback;
        
        mHandler.sendMessage(msg);
    }

    /**
     * Carries no Bundle, since the LOGOUT branch only needs the callback.
     */
    @Override
    public void logout(LogoutCallback logoutCallback) {
        Message msg = Message.obtain();
        msg.what = ACTION.LOGOUT.ordinal();
        msg.obj = (logoutCallback == null)? LogoutCallback.DEFAULT : logoutCallback;
                
        mHandler.sendMessage(msg);
    }

    /**
     * These SSDP settings go straight to the native layer on the caller's thread, with booleans
     * passed as 1 or 0.
     */
    @Override
    public void ssdpEnable(boolean option) {
        mBeeJNI.ssdpEnable(option? 1:0);
    }

    @Override
    public void ssdpDebug(boolean option) {
        mBeeJNI.ssdpDebug(option? 1:0);
    }
    
    @Override
    public void ssdpSetPort(int port) {
        mBeeJNI.ssdpSetPort(port);
    }

    @Override
    public void ssdpSetProfile(String profile) {
        mBeeJNI.ssdpSetProfile(profile);
    }

    @Override
    public void ssdpSetSearchTarget(String searchTarget) {
        mBeeJNI.ssdpSetSearchTarget(searchTarget);
    }

    /**
     * Parses the native JSON array, where each element needs string fields id, ip, name, dev_type
     * and profile. The cid is 0 because discovered LAN peers have no connection. A missing field
     * throws JSONException, and the method then returns an empty list, not the entries parsed so
     * far.
     */
    @Override
    public List<Peer> getPeerListInCurrentLAN() {
        String peerListJsonString = mBeeJNI.getPeerJsonArrayInCurrentLAN();
        
        try {
            List<Peer> peerList = new ArrayList<Peer>();
            JSONArray peerListJsonArray = new JSONArray(peerListJsonString);
            for(int i = 0; i < peerListJsonArray.length(); i++) {
                JSONObject peerJsonObject = (JSONObject)(peerListJsonArray.get(i));
                String id = peerJsonObject.getString("id");
                String ip = peerJsonObject.getString("ip");
                String name = peerJsonObject.getString("name");
                String deviceType = peerJsonObject.getString("dev_type");
                String profile = peerJsonObject.getString("profile");
                peerList.add(new Peer(id, 0, ip, name, deviceType, profile));
            }
            return peerList;  
        } catch (JSONException e) {
            e.printStackTrace();
            invokeLogCallback(TAG, LOG_ERROR, "getPeerListInCurrentLAN(): JSON parse error");
            invokeLogCallback(TAG, LOG_ERROR, "JSON string return from JNI: " + peerListJsonString);
            return new ArrayList<Peer>();
        }
    }
    
    /**
     * Each element needs "uid" and "fd", and fd becomes the Peer's cid; getFirstLocalConnectionCid
     * relies on this. Parse failures give an empty list, which that method then reads as "no
     * connection".
     */
    @Override
    public List<Peer> getConnectedPeerList() {
        String clientListJsonString = mBeeJNI.getConnectedClientJsonArray();
        
        try {
            List<Peer> peerList = new ArrayList<Peer>();
            JSONArray clientJsonArray = new JSONArray(clientListJsonString);
            for (int i = 0; i < clientJsonArray.length(); i++) {
                JSONObject clientJsonObject = (JSONObject)(clientJsonArray.get(i));
                String uid = clientJsonObject.getString("uid");
                int fd = clientJsonObject.getInt("fd");
                peerList.add(new Peer(uid, fd, null, null, null, null));
            }
            return peerList;  
        } catch (JSONException e) {
            e.printStackTrace();
            invokeLogCallback(TAG, LOG_ERROR, "getConnectedPeerList(): JSON parse error");
            invokeLogCallback(TAG, LOG_ERROR, "JSON string return from JNI: " + clientListJsonString);
            return new ArrayList<Peer>();
        }
    }
    
    /**
     * The wrapper's onFailure runs on the handler thread and queues a REMOTE_CONNECT message, so
     * the remote attempt runs after anything already queued. The local failure code is dropped,
     * and the caller hears only the local success or the remote outcome.
     */
    @Override
    public void connect(final String peerId, final ConnectCallback connectCallback) {
        // try a local connection first, fall back to a remote one
        localConnect(peerId, new ConnectCallback() {
            public void onSuccess(String peerId, int cid) {
                invokeConnectSuccessCallback(connectCallback, peerId, cid);
            }
            public void onFailure(String peerId, int connectionCode) {
                remoteConnect(peerId, connectCallback);
            }
        });
    }

    /**
     * The local and remote senders differ only in the ACTION code; both put the peer id under
     * "peerId".
     */
    @Override
    public void localConnect(String peerId, ConnectCallback connectCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("peerId", peerId);
        
        Message msg = Message.obtain();
        msg.what = ACTION.LOCAL_CONNECT.ordinal();
        msg.setData(bundleData);
        msg.obj = (connectCallback == null)? ConnectCallback.DEFAULT : connectCallback;
        
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void remoteConnect(String peerId, ConnectCallback connectCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("peerId", peerId);
        
        Message msg = Message.obtain();
        msg.what = ACTION.REMOTE_CONNECT.ordinal();
        msg.setData(bundleData);
        msg.obj = (connectCallback == null)? ConnectCallback.DEFAULT : connectCallback;
                
        mHandler.sendMessage(msg);
    }

    /**
     * The handler finds the cid, so callers only give the peer id.
     */
    @Override
    public void disconnect(String peerId, DisconnectCallback disconnectCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("peerId", peerId);
        
        Message msg = Message.obtain();
        msg.what = ACTION.DISCONNECT.ordinal();
        msg.setData(bundleData);
        msg.obj = (disconnectCallback == null)? DisconnectCallback.DEFAULT : disconnectCallback;
        
        mHandler.sendMessage(msg);
    }

    /**
     * The byte array goes into the Bundle and is read back on the handler thread; the callback
     * receives that array.
     */
    @Override
    public void sendData(String peerId, byte[] data,
                         SendDataCallback sendDataCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("peerId", peerId);
        bundleData.putByteArray("data", data);
        
        Message msg = Message.obtain();
        msg.what = ACTION.SEND_DATA.ordinal();
        msg.setData(bundleData);
        msg.obj = (sendDataCallback == null)? SendDataCallback.DEFAULT : sendDataCallback;
                
        mHandler.sendMessage(msg);
    }
    
    @Override
    public void pushMessage(String peerId, byte[] data, 
                            SendDataCallback sendDataCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("peerId", peerId);
        bundleData.putByteArray("data", data);
        Message msg = Message.obtain();
        msg.what = ACTION.PUSH_MESSAGE.ordinal();
        msg.setData(bundleData);
        msg.obj = (sendDataCallback == null)? SendDataCallback.DEFAULT : sendDataCallback;
        
        mHandler.sendMessage(msg);
    }

    /**
     * The timeout is stored under "timeout" and read back with getInt in the REGISTRATION_BY_EMAIL
     * branch.
     */
    @Override
    public void userRegistrationByEmail(
            String userName, String userPassword, String userEmail, 
            String serviceName, int timeout, RegistrationCallback registrationCallback){
        Bundle bundleData = new Bundle();
        bundleData.putString("userName", userName);
        bundleData.putString("userPassword", userPassword);
        bundleData.putString("userEmail", userEmail);
        bundleData.putString("serviceName", serviceName);
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.REGISTRATION_BY_EMAIL.ordinal();
        msg.setData(bundleData);
        msg.obj = (registrationCallback == null)? RegistrationCallback.DEFAULT : registrationCallback;
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void userRegistrationByEmail(
            String userName, String userPassword, String userEmail, 
            String serviceName, RegistrationCallback registrationCallback) {
        // The short overloads of this and the other cloud requests pass Define.HTTP_TIMEOUT (10 s).
        userRegistrationByEmail(userName, userPassword, userEmail,serviceName,
                                Define.HTTP_TIMEOUT, registrationCallback);
    }
    
    /**
     * No checks here; the RESET_PASSWORD branch passes the values straight to
     * UserResetPassword.run.
     */
    @Override
    public void resetPassword(String userName, String userEmail, int timeout,
                              ResetPasswordCallback resetPasswordCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("userName", userName);
        bundleData.putString("userEmail", userEmail);
                      
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.RESET_PASSWORD.ordinal();
        msg.setData(bundleData);
        msg.obj = (resetPasswordCallback == null)? ResetPasswordCallback.DEFAULT : resetPasswordCallback;
        
        mHandler.sendMessage(msg);
        
    }

    @Override
    public void resetPassword(String userName, String userEmail, 
                              ResetPasswordCallback resetPasswordCallback) {
        resetPassword(userName, userEmail, Define.HTTP_TIMEOUT, 
                      resetPasswordCallback);
    }

    /**
     * Writes RETURN_TYPE.DEVICE_LIST so the handler casts msg.obj to GetDeviceListCallback.
     */
    @Override
    public void getDeviceListFromCloud(int timeout,
                                       GetDeviceListCallback getDeviceListCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putInt("returnType", RETURN_TYPE.DEVICE_LIST.ordinal());
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.GET_DEVICE_LIST.ordinal();
        msg.setData(bundleData);
        msg.obj = (getDeviceListCallback == null)? GetDeviceListCallback.DEFAULT : getDeviceListCallback;
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void getDeviceListFromCloud(GetDeviceListCallback getDeviceListCallback) {
        getDeviceListFromCloud(Define.HTTP_TIMEOUT, getDeviceListCallback);
    }
    
    /**
     * Same action as the list form, but RAW_JSON tells the handler to cast to
     * GetDeviceListCallbackJ and hand over the raw JSON string.
     */
    @Override
    public void getDeviceListFromCloud(int timeout,
                                       GetDeviceListCallbackJ getDeviceListCallbackJ) {
        Bundle bundleData = new Bundle();
        bundleData.putInt("returnType", RETURN_TYPE.RAW_JSON.ordinal());
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.GET_DEVICE_LIST.ordinal();
        msg.setData(bundleData);
        msg.obj = (getDeviceListCallbackJ == null)? GetDeviceListCallbackJ.DEFAULT : getDeviceListCallbackJ;
        
        mHandler.sendMessage(msg);
    }
    
    @Override
    public void getDeviceListFromCloud(GetDeviceListCallbackJ getDeviceListCallbackJ) {
        getDeviceListFromCloud(Define.HTTP_TIMEOUT, getDeviceListCallbackJ);
    }

    /**
     * Type and name are combined into a JSON object only on the handler thread; here they travel
     * as separate strings.
     */
    @Override
    public void addDeviceFromCloud(String deviceMac, String devicePinCode, 
                                   String deviceType, String deviceName, int timeout, 
                                   AddDeviceCallback addDeviceCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("deviceMac", deviceMac);
        bundleData.putString("devicePinCode", devicePinCode);
        bundleData.putString("deviceType", deviceType);                      
        bundleData.putString("deviceName", deviceName);
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.ADD_DEVICE.ordinal();
        msg.setData(bundleData);
        msg.obj = (addDeviceCallback == null)? AddDeviceCallback.DEFAULT : addDeviceCallback;
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void addDeviceFromCloud(String deviceMac, String devicePinCode, 
                                   String deviceType, String deviceName, 
                                   AddDeviceCallback addDeviceCallback) {
        addDeviceFromCloud(deviceMac, devicePinCode, deviceType, deviceName, 
                           Define.HTTP_TIMEOUT, addDeviceCallback);
    }
    
    /**
     * Removal is keyed by MAC address only.
     */
    @Override
    public void removeDeviceFromCloud(String deviceMac, int timeout, 
                                      RemoveDeviceCallback removeDeviceCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("deviceMac", deviceMac);
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.REMOVE_DEVICE.ordinal();
        msg.setData(bundleData);
        msg.obj = (removeDeviceCallback == null)? RemoveDeviceCallback.DEFAULT : removeDeviceCallback;
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void removeDeviceFromCloud(String deviceMac, 
                                      RemoveDeviceCallback removeDeviceCallback) {
        removeDeviceFromCloud(deviceMac, Define.HTTP_TIMEOUT, 
                              removeDeviceCallback);
    }
    
    /**
     * Editing is keyed by device id, not MAC, and deviceInfo is sent as the caller's string.
     */
    @Override
    public void editDeviceFromCloud(String deviceID, String deviceInfo,int timeout,
                                    EditDeviceCallback editDeviceCallback) {
        Bundle bundleData = new Bundle();
        bundleData.putString("deviceID", deviceID);
        bundleData.putString("deviceInfo", deviceInfo);
        bundleData.putInt("timeout", timeout);
        
        Message msg = Message.obtain();
        msg.what = ACTION.EDIT_DEVICE.ordinal();
        msg.setData(bundleData);
        msg.obj = (editDeviceCallback == null)? EditDeviceCallback.DEFAULT : editDeviceCallback;
        
        mHandler.sendMessage(msg);
    }

    @Override
    public void editDeviceFromCloud(String deviceID, String deviceInfo, 
                                    EditDeviceCallback editDeviceCallback) {
        editDeviceFromCloud(deviceID, deviceInfo, 
                            Define.HTTP_TIMEOUT, 
                            editDeviceCallback);
        
    }
    
    /**
     * Reads the connected-peer list each time and returns the first entry whose id matches
     * ignoring case and whose cid is positive. For example, entries ("AB", 0) and ("ab", 7) with
     * peerId "Ab" skip the 0 and return 7. It returns -1 for a null id, for no match, or when the
     * parse failed and the list is empty.
     */
    private int getFirstLocalConnectionCid(String peerId) {
        if(peerId == null) {
            return -1;
        }
        List<Peer> connectedPeerList = getConnectedPeerList();
        for(Peer peer:connectedPeerList) {
            if(peerId.equalsIgnoreCase(peer.id)) { 
                if(peer.cid > 0) {
                    return peer.cid;
                }
            }
        }
        return -1;
    }
    
    /**
     * Logs through Log directly rather than invokeLogCallback, so a throwing onLogCallback cannot
     * loop back into itself.
     */
    protected void showCallbackExceptionLog(String callbackName, Exception exception) {        
        Log.e(TAG, "============================================================");
        Log.e(TAG, "'%s' occur Exception: %s", callbackName, exception.getMessage());
        Log.e(TAG, "Please handle this exception in your callback function.");
        exception.printStackTrace();
        Log.e(TAG, "============================================================");
    }
    
    /**
     * This wrapper and the ones below call a single callback method and turn any exception into a
     * log entry, so the handler thread keeps running.
     */
    protected void invokeLoginFailureCallback(LoginCallback loginCallback, 
                                              String loginId, int errorCode) {
        try {
            loginCallback.onFailure (loginId, errorCode);
        } catch( Exception e ) {
            showCallbackExceptionLog("LoginCallback.onFailure", e);
        }
    }
    /**
     * The connect paths pass the cid they have: the looked-up value for local connects and -1 for
     * remote ones.
     */
    protected void invokeConnectSuccessCallback(ConnectCallback connectCallback, 
                                                String peerId, int cid) {
        try {
            connectCallback.onSuccess(peerId, cid);
        } catch( Exception e ) {
            showCallbackExceptionLog("ConnectCallback.onSuccess", e);
        }
    }
    
    protected void invokeConnectFailureCallback(ConnectCallback connectCallback, 
                                                String peerId, int connectionCode) {
        try {
            connectCallback.onFailure(peerId, connectionCode);
        } catch( Exception e ) {
            showCallbackExceptionLog("ConnectCallback.onFailure", e);
        }
    }
    
    /**
     * Callers pass cid 0 for an empty peer id and the looked-up cid otherwise.
     */
    protected void invokeDisconnectFailureCallback(DisconnectCallback disconnectCallback, 
                                                   String peerId, int cid, int errorCode) {
        try {
            disconnectCallback.onFailure(peerId, cid, errorCode);
        } catch( Exception e ) {
            showCallbackExceptionLog("DisconnectCallback.onFailure", e);
        }
    }
    
    /**
     * data may be null here when validation failed because none was given.
     */
    protected void invokeSendDataFailureCallback(SendDataCallback sendDataCallback, 
                                                 String peerId, int cid, 
                                                 byte[] data, int errorCode) {
        try {
            sendDataCallback.onFailure(peerId, cid, data, errorCode);
        } catch( Exception e ) {
            showCallbackExceptionLog("SendDataCallback.onFailure", e);
        }
    }
    
    /**
     * Calls with only a message string resolve to this overload, so text containing '%' is passed
     * through unformatted.
     */
    private void invokeLogCallback(String tag, int level, String message) {
        try {
            mBeeCallback.onLogCallback(tag, level, message);
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onLogCallback", e);
        }
    }
    
    /**
     * Formats with String.format before forwarding; the format string must match the number of
     * arguments or format throws.
     */
    private void invokeLogCallback(String tag, int level, String format, Object ...objs) {
        invokeLogCallback(tag, level, String.format(format, objs));
    }
    
    // --------------------------------------------------------------
    // JNI Callback Method
    // --------------------------------------------------------------
    public void onSsdpNeighborCallback() {
        // Only signals that the SSDP neighbour set changed; callers re-read it through
        // getPeerListInCurrentLAN.
        try {
            mBeeCallback.onSsdpNeighborChanged();
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onSsdpNeighborChanged", e);
        }
    }

    /**
     * Passes the native MQTT status flag on unchanged.
     */
    public void onMqttStatusCallback(boolean status) {
        try {
            mBeeCallback.onMqttStatusChanged(status);
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onMqttStatusChanged", e);
        }
    }

    public void onRemoteConnectCallback(String peerId, int result) {
        // Answers with no pending callback are dropped. The entry is taken out before use, so each
        // remote connect request gets at most one reply.
        ConnectCallback connectCallback = mConnectCallbackMap.remove(peerId);
        if(connectCallback == null) {
            return;
        }
        if(result == ERR_SUCCESS) {
            // A successful remote connection has no local connection id, so onSuccess receives -1.
            invokeConnectSuccessCallback(connectCallback, peerId, -1);
        } else {
            invokeConnectFailureCallback(connectCallback, peerId, result);
        }
    }

    /**
     * Connection loss is reported to the global BeeCallback, not to any per-request callback.
     */
    public void onDisconnectCallback(String peerId, int cid, int reason) {
        try {
            mBeeCallback.onDisconnected(peerId, cid, reason);
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onDisconnected", e);
        }
    }

    /**
     * Incoming data goes to the global callback with the sender's peer id and cid.
     */
    public void onMessageCallback(String peerId, int cid, byte[] data) {
        try {
            mBeeCallback.onDataReceived(peerId, cid, data);
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onDataReceived", e);
        }
    }
    
    /**
     * Expects UTF-style JSON bytes with string fields cmd_type, cmd and val, decoded with the
     * platform default charset.
     */
    public void onServiceManagerCallback(byte[] data) {
        if(data == null || data.length <= 0) {
            invokeLogCallback(TAG, LOG_WARN, "Bee.onServiceManagerCallback: received data is null or empty");
            return;
        }
        
        String json = new String(data, 0, data.length);
        
        String type = null;
        String cmd = null;
        String val = null;

        // Example: {"cmd_type":"a","cmd":"b","val":"c"} forwards ("a","b","c"). If any field is
        // missing or the bytes are not JSON, all three values are replaced: type and cmd become
        // "unknown" and val becomes the whole raw text.
        try {
            JSONObject obj = new JSONObject(json);
            type = obj.getString("cmd_type");
            cmd = obj.getString("cmd");
            val = obj.getString("val");
        } catch(Exception e) {
            invokeLogCallback(TAG, LOG_WARN, "Bee.onServiceManagerCallback: received nonstandard data\n%s", json);
            type = "unknown";
            cmd = "unknown";
            val = json;
        }
        
        try {
            mBeeCallback.onServiceManagerCallback(type, cmd, val);
        } catch( Exception e ) {
            showCallbackExceptionLog("Bee.onServiceManagerCallback", e);
        }
    }
    
    /**
     * The native file, line and function values are dropped; only the tag, level and message reach
     * the log callback.
     */
    public void onLogCallback(String file, String tag, int level, int line, String func, String message) {
        invokeLogCallback(tag, level, message);
    }

}
