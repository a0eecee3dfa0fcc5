/*
 * Registers a device with the user's account on the cloud server by POSTing a form to the
 * add-device path under the base URL from Define. Callers build a RequestParams, directly or
 * through the flat run overload. run turns it into form pairs, sends them with the caller's
 * timeout, and folds every outcome into a Result: an HTTP error, the server's own status and key,
 * or a thrown exception. showInfo on either object logs its fields with credentials masked.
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
import org.json.JSONObject;

public class AddDevice {

    private static final String TAG = "ServicManager_AddDevice";
    private static final String ADD_DEVICE_URI = "/v1/user/add_device";

    public static class Result {
        public final int statusCode;
        public final String message;
        public final String key;

        public Result(int statusCode, String message, String key) {
            this.statusCode = statusCode;
            // A null message or key is stored as the text "null", so callers and showInfo never
            // see a null field.
            this.message = (message == null)? "null" : message;
            this.key = (key == null)? "null" : key;
        }

        public void showInfo() {
            Log.i(TAG, "Status Code: %d", statusCode);
            Log.i(TAG, "Message: %s", message);
            // Prints "null" when no key came back and masks any real key as "****".
            Log.i(TAG, "Key: %s", "null".equals(key)? key : "****");
        }
    }

    public static class RequestParams {

        public final String deviceMac;
        public final String devicePinCode;
        public final JSONObject deviceInfo;
        public final boolean createKey;

        public final String token;
        public final String apiKey;
        public final String apiToken;
        public final String time;

        public RequestParams(String deviceMac, String devicePinCode, JSONObject deviceInfo, boolean createKey,
                             String token, String apiKey, String apiToken, String time) {
            this.deviceMac = deviceMac;
            this.devicePinCode = devicePinCode;
            // A null deviceInfo becomes an empty JSONObject, so showInfo and getNameValuePairList
            // can call toString without a null check; it is then sent as "{}".
            this.deviceInfo = (deviceInfo == null)? new JSONObject() : deviceInfo;
            this.createKey = createKey;

            this.token = token;
            this.apiKey = apiKey;
            this.apiToken = apiToken;
            this.time = time;
        }

        public void showInfo() {
            Log.i(TAG, "Device Mac = " + deviceMac);
            Log.i(TAG, "Device Pin Code = " + ((devicePinCode == null)? "null" : "****"));
            Log.i(TAG, "Device Info = " + deviceInfo.toString());
            Log.i(TAG, "Create Key = " + createKey);

            Log.i(TAG, "Token = "  + ((token == null)? "null" : "****"));
            Log.i(TAG, "API_Key = " + ((apiKey == null)? "null" : "****"));
            Log.i(TAG, "API_Token = " + ((apiToken == null)? "null" : "****"));
            Log.i(TAG, "Time = " + time);
        }

        /**
         * Builds the form body; the first strings are the field names the server reads, so
         * renaming one changes the request. createKey goes out as "true" or "false" through
         * String.valueOf, and deviceInfo goes out as its JSON text.
         */
        public List<NameValuePair> getNameValuePairList() {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("device_id", deviceMac));
            params.add(new BasicNameValuePair("pin", devicePinCode));
            params.add(new BasicNameValuePair("device_info", deviceInfo.toString()));
            params.add(new BasicNameValuePair("req_key", String.valueOf(createKey)));

            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("api_key", apiKey));
            params.add(new BasicNameValuePair("api_token", apiToken));
            params.add(new BasicNameValuePair("time", time));
            return params;
        }
    }

    /**
     * Gson fills these fields by name from the response body, so the names must match the JSON
     * keys status, code, message and key.
     */
    private static class ResponseJsonObject {
        class Status {
            String code;
            String message;
        }

        Status status;
        String key;
    }

    public static Result run(String deviceMac, String devicePinCode, JSONObject deviceInfo, boolean createKey,
                             String token, String apiKey, String apiToken, String time, int timeout) {

        // Flat-argument form; it only packs the arguments into RequestParams and delegates.
        return run(new RequestParams(deviceMac, devicePinCode, deviceInfo, createKey, token, apiKey, apiToken, time), timeout);
    }

    public static Result run(RequestParams params, int timeout) {

        try {
            HttpResponse response = Util.httpsPost(Define.getCloudServerUrl() + ADD_DEVICE_URI,
                    params.getNameValuePairList(), timeout);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any HTTP status other than 200 returns at once without reading the body, with
            // Define's text for that code and no key; for example 401 gives Result(401,
            // "ID/Password Unauthorized", "null").
            if (statusCode != HttpStatus.SC_OK) {
                return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode), null);
            }

            String json = EntityUtils.toString(response.getEntity());
            ResponseJsonObject jsonObject = new Gson().fromJson(json, ResponseJsonObject.class);

            // On HTTP 200 the Result carries the server's own code from the JSON body, not the
            // HTTP status. A body without a status object leaves jsonObject or status null and
            // throws NullPointerException, and a non-numeric code throws NumberFormatException;
            // both land in the catch below.
            return new Result(Integer.parseInt(jsonObject.status.code),
                    jsonObject.status.message,
                    jsonObject.key);

        } catch (Exception e) {

            // Every failure, from network errors to parsing, is reported as status -1 with the
            // exception message, which becomes "null" if the exception had none.
            return new Result(-1, e.getMessage(), null);
        }
    }
}
