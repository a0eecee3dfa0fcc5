/*
 * Updates a registered device's info on the cloud server by POSTing a form to the edit-device path
 * under Define's base URL. run takes a RequestParams, or builds one from flat arguments, and sends
 * its form pairs with the caller's timeout. It returns a Result holding the HTTP error, the
 * server's code and message from the JSON body, or -1 with an exception message. Unlike AddDevice,
 * the device info is a caller-supplied string sent unchanged, and no key comes back.
 */
package com.fenraRio;

import com.melvetro.utility.Log;
import com.melvetro.utility.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EditDevice {

    private static final String TAG = "ServicManager_EditDevice";
    private static final String EDIT_DEVICE_URI = "/v1/user/edit_device";

    public static class Result {

        public final int statusCode;
        public final String message;

        public Result(int statusCode, String message) {
            this.statusCode = statusCode;
            // A null message is stored as the text "null", so showInfo and callers need no null
            // check.
            this.message = (message == null)? "null" : message;
        }

        public void showInfo() {
            Log.i(TAG, "Status Code: %d", statusCode);
            Log.i(TAG, "Message: %s", message);
        }
    }

    public static class RequestParams {

        public final String token;
        public final String deviceID;
        public final String apiKey;
        public final String apiToken;
        public final String time;
        /**
         * Unlike AddDevice, this is plain text kept as given; null is not replaced.
         */
        public final String deviceInfo;

        public RequestParams(String token, String deviceID, String apiKey, String apiToken, String time, String deviceInfo) {
            this.token = token;
            this.deviceID = deviceID;
            this.apiKey = apiKey;
            this.apiToken = apiToken;
            this.time = time;
            this.deviceInfo = deviceInfo;
        }

        public void showInfo() {
            Log.i(TAG, "Token = " + ((token == null)? "null" : "****"));
            Log.i(TAG, "Device_ID = " + deviceID);
            Log.i(TAG, "API_Key = " + ((apiKey == null)? "null" : "****"));
            Log.i(TAG, "API_Token = " + ((apiToken == null)? "null" : "****"));
            Log.i(TAG, "Time = " + time);
            Log.i(TAG, "Device_Info = " + deviceInfo);
        }

        /**
         * The first strings are the field names the server reads; deviceID is sent as device_id.
         */
        public List<NameValuePair> getNameValuePairList() {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("device_id", deviceID));
            params.add(new BasicNameValuePair("api_key", apiKey));
            params.add(new BasicNameValuePair("api_token", apiToken));
            params.add(new BasicNameValuePair("time", time));
            params.add(new BasicNameValuePair("device_info", deviceInfo));

            return params;
        }
    }

    /**
     * Gson maps the response body onto these fields by name, so they must match the JSON keys
     * status, code and message.
     */
    private static class ResponseJsonObject {

        class Status {
            String code;
            String message;
        }

        Status status;
    }

    public static Result run(String token, String deviceID, String apiKey, String apiToken, String time, String deviceInfo, int timeout) {

        return run(new RequestParams(token, deviceID, apiKey, apiToken, time, deviceInfo), timeout);
    }

    public static Result run(RequestParams params, int timeout) {
        try {
            HttpResponse response = Util.httpsPost(Define.getCloudServerUrl() + EDIT_DEVICE_URI,
                    params.getNameValuePairList(), timeout);

            int statusCode = response.getStatusLine().getStatusCode();

            // A non-200 reply returns straight away with Define's text for the code and leaves the
            // body unread; for example 403 gives "API Unauthorized".
            if (statusCode != HttpStatus.SC_OK) {
                return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode));
            }

            String json = EntityUtils.toString(response.getEntity());
            ResponseJsonObject jsonObject = new Gson().fromJson(json, ResponseJsonObject.class);

            // The Result code here is the server's code from the body, parsed from a string; a
            // missing status object or a non-numeric code throws and is caught below.
            return new Result(
                    Integer.parseInt(jsonObject.status.code),
                    jsonObject.status.message);

        } catch (Exception e) {

            // Network, read and parse errors all become status -1 with the exception's message.
            return new Result(-1, e.getMessage());
        }
    }
}
