/*
 * Fetches the list of devices on the user's account by POSTing credentials to the device-list path
 * under Define's base URL. run sends the RequestParams form with the caller's timeout. Gson then
 * parses the body into a status and an array of Device, which run wraps in a Result along with the
 * raw JSON text. A non-200 reply, an exception and a parse failure each still yield a Result,
 * carrying the HTTP code or -1.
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

public class GetDeviceList {

    private static final String TAG = "ServicManager_GetDeviceList";
    private static final String GET_DEVICE_LIST_URI = "/v1/user/get_device_list";

    public static class Result {

        public final int statusCode;
        public final String message;
        public final Device[] deviceList;
        public final String rawJSON;

        public Result(int statusCode, String message, Device[] deviceList, String rawJSON) {
            this.statusCode = statusCode;
            this.message = (message == null)? "null" : message;
            // A missing list becomes an empty array, so showInfo and callers can loop without a
            // null check; a null raw JSON is stored as "null".
            this.deviceList = (deviceList == null)? new Device[0] : deviceList;
            this.rawJSON = (rawJSON == null)? "null" : rawJSON;
        }

        public void showInfo() {
            Log.i(TAG, "Status Code: %d", statusCode);
            Log.i(TAG, "Message: %s", message);

            Log.i(TAG, "Device List:");
            Log.i(TAG, "===============================================");
            // Numbering starts at 0; if the loop never runs, the count stays 0 and "Empty" is
            // logged at error level.
            int count = 0;
            for (Device device : deviceList) {
                Log.i(TAG, "%d. %s", count++, device);
            }

            if (count == 0) {
                Log.e(TAG, "Empty");
            }
            Log.i(TAG, "===============================================");
            Log.i(TAG, "Raw Json: %s", rawJSON);
        }
    }

    public static class RequestParams {

        public final String token;
        public final String apiKey;
        public final String apiToken;
        public final String time;

        public RequestParams(String token, String apiKey, String apiToken, String time) {
            this.token = token;
            this.apiKey = apiKey;
            this.apiToken = apiToken;
            this.time = time;
        }

        public void showInfo() {
            Log.i(TAG, "Token = " + ((token == null)? "null" : "****"));
            Log.i(TAG, "API_Key = " + ((apiKey == null)? "null" : "****"));
            Log.i(TAG, "API_Token = " + ((apiToken == null)? "null" : "****"));
            Log.i(TAG, "Time = " + time);
        }

        public List<NameValuePair> getNameValuePairList() {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("api_key", apiKey));
            params.add(new BasicNameValuePair("api_token", apiToken));
            params.add(new BasicNameValuePair("time", time));

            return params;
        }
    }

    private static class ResponseJsonObject {

        class Status {
            String code;
            String message;
        }
        Status status;
        /**
         * Named with an underscore to match the JSON key Gson reads it from.
         */
        Device[] device_list;
    }

    public static Result run(String token, String apiKey, String apiToken, String time, int timeout) {
        return run(new RequestParams(token, apiKey, apiToken, time), timeout);
    }

    public static Result run(RequestParams params, int timeout) {
        // Declared outside the try so the catch can still return the body text when parsing fails
        // after the body was read; before that it stays null.
        String json = null;

        try {
            HttpResponse response = Util.httpsPost(Define.getCloudServerUrl() + GET_DEVICE_LIST_URI,
                    params.getNameValuePairList(), timeout);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                // json is still null here, so rawJSON in a non-200 Result is always "null".
                return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode), null, json);
            }

            json = EntityUtils.toString(response.getEntity());
            ResponseJsonObject jsonObject = new Gson().fromJson(json, ResponseJsonObject.class);

            // The code is the server's code from the body, not the HTTP status; a missing status
            // object or a non-numeric code throws and falls to the catch, which keeps the raw body
            // for inspection.
            return new Result(
                    Integer.parseInt(jsonObject.status.code),
                    jsonObject.status.message,
                    jsonObject.device_list,
                    json);

        } catch (Exception e) {

            // Failures map to -1, and the Result still gets an empty device array because the
            // constructor replaces null.
            return new Result(-1, e.getMessage(), null, json);
        }
    }
}
