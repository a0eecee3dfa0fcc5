/*
 * Removes a device from the user's account by POSTing its id and credentials to the remove-device
 * path under Define's base URL. run builds the form from RequestParams, sends it with the caller's
 * timeout and returns a Result with only a code and a message. On a non-200 reply these are the
 * HTTP code and Define's text for it. On 200 they come from the JSON body, and any failure gives
 * -1 with the exception text.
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

public class RemoveDevice {

    private static final String TAG = "ServicManager_RemoveDevice";
    private static final String REMOVE_DEVICE_URI = "/v1/user/rm_device";

    public static class Result {

        public final int statusCode;
        public final String message;

        public Result(int statusCode, String message) {
            this.statusCode = statusCode;
            // A null message becomes the text "null".
            this.message = (message == null)? "null" : message;
        }

        public void showInfo() {
            Log.i(TAG, "Status Code: %d", statusCode);
            Log.i(TAG, "Message: %s", message);
        }
    }

    public static class RequestParams {

        /**
         * Sent as the device_id form field, the same name AddDevice uses for its MAC.
         */
        public final String deviceMac;
        public final String token;
        public final String apiKey;
        public final String apiToken;
        public final String time;

        public RequestParams(String deviceMac, String token, String apiKey, String apiToken, String time) {
            this.deviceMac = deviceMac;
            this.token = token;
            this.apiKey = apiKey;
            this.apiToken = apiToken;
            this.time = time;
        }

        public void showInfo() {
            Log.i(TAG, "Device Mac = " + deviceMac);
            Log.i(TAG, "Token = " + ((token == null)? "null" : "****"));
            Log.i(TAG, "API_Key = " + ((apiKey == null)? "null" : "****"));
            Log.i(TAG, "API_Token = " + ((apiToken == null)? "null" : "****"));
            Log.i(TAG, "Time = " + time);
        }

        /**
         * The first strings are the form field names the server reads, so renaming one changes the
         * request.
         */
        public List<NameValuePair> getNameValuePairList() {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("device_id", deviceMac));
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("api_key", apiKey));
            params.add(new BasicNameValuePair("api_token", apiToken));
            params.add(new BasicNameValuePair("time", time));

            return params;
        }
    }

    /**
     * Gson maps the body onto these fields by name; only status is declared, so other keys in the
     * reply are ignored.
     */
    private static class ResponseJsonObject {

        class Status {
            String code;
            String message;
        }
        Status status;
    }

    public static Result run(String deviceMac, String token, String apiKey, String apiToken, String time, int timeout) {

        return run(new RequestParams(deviceMac, token, apiKey, apiToken, time), timeout);
    }

    public static Result run(RequestParams params, int timeout) {
        try {
            HttpResponse response = Util.httpsPost(Define.getCloudServerUrl() + REMOVE_DEVICE_URI,
                    params.getNameValuePairList(), timeout);

            int statusCode = response.getStatusLine().getStatusCode();

            // Returns before reading the body; for example 500 gives "Internal Server Error".
            if (statusCode != HttpStatus.SC_OK) {

                return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode));
            }

            String json = EntityUtils.toString(response.getEntity());
            ResponseJsonObject jsonObject = new Gson().fromJson(json, ResponseJsonObject.class);

            // The code comes from the JSON body as a string; a missing status or a non-numeric
            // code throws and is caught below as -1.
            return new Result(
                    Integer.parseInt(jsonObject.status.code),
                    jsonObject.status.message);

        } catch (Exception e) {

            // Covers network, read and parse failures alike.
            return new Result(-1, e.getMessage());
        }
    }
}
