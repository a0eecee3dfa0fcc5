/*
 * Holds settings shared by all request classes: the cloud base URL they prepend to their paths, a
 * default timeout, and the text used for non-200 HTTP status codes.
 */
package com.fenraRio;

import com.melvetro.utility.Log;

public class Define {

    public static final String TAG = "Service Manager";
    public static final String DEFAULT_CLOUD_SERVER_URL = "https://s5.cloud.example";
    public static final int HTTP_TIMEOUT = 10 * 1000;

    /**
     * Mutable and static, so setCloudServerUrl changes the host for every later request from any
     * class; it starts at the default.
     */
    static String CLOUD_SERVER_URL = DEFAULT_CLOUD_SERVER_URL;

    /**
     * Unknown codes fall back to "Undefined Status Code" plus the number; for example 404 gives
     * "Undefined Status Code 404".
     */
    static String HTTP_STATUS_CODE(int statusCode) {
        switch (statusCode) {

            case 400:
                return "Missing Parameter";
            case 401:
                return "ID/Password Unauthorized";
            case 403:
                return "API Unauthorized";
            case 500:
                return "Internal Server Error";
            case 0:
                return "Connect Error";
            default:
                return "Undefined Status Code " + statusCode;
        }
    }

    public static String getCloudServerUrl() {
        return CLOUD_SERVER_URL;
    }

    public static void setCloudServerUrl(String url) {
        // Null or empty input is logged and ignored, keeping the previous URL.
        if (url == null || url.length() == 0) {
            Log.e(TAG, "setCloudServerUrl: url should not be null or empty");
            return;
        }
        CLOUD_SERVER_URL = url;
        Log.i(TAG, "Cloud Server URL: " + CLOUD_SERVER_URL);
    }
}
