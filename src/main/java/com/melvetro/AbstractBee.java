/*
 * Declares the public contract of the Bee client without implementing it: log-level and error-code
 * constants, then abstract operations for setup, cloud login and logout, SSDP discovery on the
 * LAN, peer connections and messaging, and cloud account and device management. Each long-running
 * operation takes a callback interface and reports its outcome there, not through a return value.
 * Because the class implements BeeJNICallback but defines none of its seven methods, a concrete
 * subclass must supply both these operations and the native event handlers.
 */
package com.melvetro;

import android.content.Context;

import com.melvetro.callback.AddDeviceCallback;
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

import java.util.List;

/**
 * Package-private and abstract, so only a subclass in com.melvetro can be instantiated; that
 * subclass also receives the BeeJNICallback events.
 */
abstract class AbstractBee implements BeeJNICallback {
    /* Log level */
    public static final int    LOG_DEBUG                               =   0x0001;
    /**
     * Together with LOG_DEBUG above, each level occupies its own bit (1, 2, 4, 8), so an OR such
     * as LOG_WARN | LOG_ERROR gives 0x000C, which matches none of the single levels.
     */
    public static final int    LOG_INFO                                =   0x0002;
    public static final int    LOG_WARN                                =   0x0004;
    public static final int    LOG_ERROR                               =   0x0008;

    /* ERROR CODE of Bee */
    public final static int    ERR_FAILURE                             =       -1;
    /**
     * ERR_FAILURE is the only negative code and ERR_SUCCESS is zero; the positive codes 1 to 10
     * each name one specific connection or session outcome.
     */
    public final static int    ERR_SUCCESS                             =        0;
    public final static int    ERR_IN_PROGRESS                         =        1;
    public final static int    ERR_ALREADY_CONNECTED                   =        2;
    public final static int    ERR_MQTT_DISCONNECTED                   =        3;
    public final static int    ERR_TIMEOUT                             =        4;
    public final static int    ERR_CONNECT_REJECT                      =        5;
    public final static int    ERR_TCP_SOCKET_CLOSE                    =        6;
    public final static int    ERR_TCP_KEEPALIVE_TIMEOUT               =        7;
    public final static int    ERR_DISCONNECT_NOTIFY                   =        8;
    public final static int    ERR_OFFLINE_NOTIFY                      =        9;
    public final static int    ERR_USER_SELF_LOGOUT                    =       10;


    /**
     * @brief     Set the cloud server URL.
     * @param     Url             Cloud Server URI, in the format "cloud://cloud.example/dev"
     */
    public abstract void setCloudServerUrl(String Url);

    /**
     * @brief     Specify service details for cloud communication
     * @param     apiKey          Service API key.
     * @param     apiSecret       Service API secret, which signs the cloud requests.
     */
    public abstract void setService(String apiKey, String apiSecret);

    /**
     * @brief     Specify mobile details from the application context
     * @param     appContext      Context of application.
     */
    public abstract void setMobileInfo(Context appContext);

    /**
     * @brief     Specify mobile details for cloud communication
     * @param     deviceId        Phone IMEI or Wi-Fi MAC address.
     * @param     appId           Application package name.
     */
    public abstract void setMobileInfo(String deviceId,
                                       String appId);

    /**
     * @brief     Specify time zone of device
     * @param     TimeZone        Device time zone.
     */
    public abstract void setTimeZone(int TimeZone);


    public abstract String getVersion();
    public abstract String getUid();
    public abstract String getToken();
    public abstract boolean getMqttStatus();
    public abstract String getDescription(int error_code);

    /**
     * Both login paths report through LoginCallback: onSuccess carries a LoginResponse, and
     * onFailure carries only an int error code with no result text.
     */
    public abstract void login(String loginId, String password, LoginCallback callback);
    public abstract void socialLogin(String type, String Id, String token, String expiredTime, LoginCallback callback);
    /**
     * LogoutCallback has only onCompleted, so a caller receives no error code from logout.
     */
    public abstract void logout(LogoutCallback callback);

    /**
     * These settings configure SSDP discovery; the two list getters return Peer objects whose cid
     * is shown as -1 for MQTT and as a positive value for a local link.
     */
    public abstract void ssdpEnable(boolean enable);
    public abstract void ssdpDebug(boolean debug);
    public abstract void ssdpSetPort(int port);
    public abstract void ssdpSetProfile(String profile);
    public abstract void ssdpSetSearchTarget(String target);
    public abstract List<Peer> getPeerListInCurrentLAN();
    public abstract List<Peer> getConnectedPeerList();

    /**
     * All three connect variants report through ConnectCallback, whose onSuccess supplies the cid
     * of the new connection for the given peer.
     */
    public abstract void connect(String peerId, ConnectCallback callback);
    public abstract void localConnect(String peerId, ConnectCallback callback);
    public abstract void remoteConnect(String peerId, ConnectCallback callback);
    /**
     * disconnect is addressed by peerId alone, but DisconnectCallback reports back the cid that
     * was closed or failed.
     */
    public abstract void disconnect(String peerId, DisconnectCallback callback);
    /**
     * sendData and pushMessage share SendDataCallback, which returns the same message bytes with
     * the peer and cid so the caller can match a result to its send.
     */
    public abstract void sendData(String peerId, byte data[], SendDataCallback callback);
    public abstract void pushMessage(String peerId, byte data[], SendDataCallback callback);
    /**
     * The second overload adds a timeout argument; both report through RegistrationCallback.
     */
    public abstract void userRegistrationByEmail(String userName, String userPassword, String userEmail, String serviceName, RegistrationCallback callback);
    public abstract void userRegistrationByEmail(String userName, String userPassword, String userEmail, String serviceName, int timeout, RegistrationCallback callback);
    /**
     * This method and the cloud calls below come in pairs; the second form adds an int timeout,
     * and its unit is not stated here.
     */
    public abstract void resetPassword(String userName, String userEmail, ResetPasswordCallback callback);
    public abstract void resetPassword(String userName, String userEmail, int timeout, ResetPasswordCallback callback);
    /**
     * GetDeviceListCallback receives the list already parsed into a Device array, while
     * GetDeviceListCallbackJ receives it as a raw JSON string.
     */
    public abstract void getDeviceListFromCloud(GetDeviceListCallback callback);
    public abstract void getDeviceListFromCloud(int timeout, GetDeviceListCallback callback);
    public abstract void getDeviceListFromCloud(GetDeviceListCallbackJ callback);
    public abstract void getDeviceListFromCloud(int timeout, GetDeviceListCallbackJ callback);
    /**
     * On success the device is reported back by its MAC together with a keystore string.
     */
    public abstract void addDeviceFromCloud(String deviceMac, String devicePinCode, String deviceType, String deviceName, AddDeviceCallback callback);
    public abstract void addDeviceFromCloud(String deviceMac, String devicePinCode, String deviceType, String deviceName, int timeout, AddDeviceCallback callback);
    public abstract void removeDeviceFromCloud(String deviceMac, RemoveDeviceCallback callback);
    public abstract void removeDeviceFromCloud(String deviceMac, int timeout, RemoveDeviceCallback callback);
    /**
     * Unlike add and remove, which use the device MAC, edit takes a device ID and a free-form
     * deviceInfo string, and its onSuccess carries no data.
     */
    public abstract void editDeviceFromCloud(String deviceID, String deviceInfo, EditDeviceCallback callback);
    public abstract void editDeviceFromCloud(String deviceID, String deviceInfo, int timeout, EditDeviceCallback callback);
}
