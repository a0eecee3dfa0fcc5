/*
 * Fetches the account's user info from the cloud server by POSTing only the token to the get-info
 * path under Define's base URL. run parses the JSON body with Gson into a status and a UserInfo.
 * Result passes that UserInfo, or a new one when none came back, through initProperties before
 * storing it. As in the other request classes, every outcome returns a Result with the HTTP code,
 * the server's code or -1.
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

public class GetUserInfo {

    private static final String TAG = "ServicManager_GetUserInfo";
    private static final String GET_USER_INFO_URI = "/v1/user/get_info";

    public static class Result {

        public final int statusCode;
        public final String message;
        public final UserInfo userInfo;

        public Result(int statusCode, String message, UserInfo userInfo) {
            this.statusCode = statusCode;
            this.message = (message == null)? "null" : message;
            // Whether parsed or blank, the stored object is whatever initProperties returns; on
            // errors a new UserInfo is built in place of null.
            this.userInfo = (userInfo == null)? new UserInfo().initProperties() : userInfo.initProperties();
        }

        public void showInfo() {
            Log.i(TAG, "Status Code: %d", statusCode);
            Log.i(TAG, "Message: %s", message);

            Log.i(TAG, "User Info:");
            Log.i(TAG, "-----------------------------------------------");
            userInfo.showInfo();
            Log.i(TAG, "-----------------------------------------------");

        }
    }

    public static class RequestParams {

        public final String token;

        public RequestParams(String token) {
            this.token = token;
        }

        public void showInfo() {
            Log.i(TAG, "Token = " + ((token == null)? "null" : "****"));
        }

        public List<NameValuePair> getNameValuePairList() {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("token", token));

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
         * Gson fills this from the JSON key info, so renaming the field breaks parsing.
         */
        UserInfo info;
    }

    public static Result run(String token, int timeout) {

        return run(new RequestParams(token), timeout);
    }

    public static Result run(RequestParams params, int timeout) {
        try {
            HttpResponse response = Util.httpsPost(
                    Define.getCloudServerUrl() + GET_USER_INFO_URI,
                    params.getNameValuePairList(), timeout);

            int statusCode = response.getStatusLine().getStatusCode();

            // A non-200 reply skips the body and returns Define's text for the code with no user
            // info.
            if (statusCode != HttpStatus.SC_OK) {

                return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode), null);
            }

            String json = EntityUtils.toString(response.getEntity());
            ResponseJsonObject jsonObject = new Gson().fromJson(json, ResponseJsonObject.class);

            // A body lacking a status object or with a non-numeric code throws here and is caught
            // below.
            return new Result(
                    Integer.parseInt(jsonObject.status.code),
                    jsonObject.status.message,
                    jsonObject.info);

        } catch (Exception e) {

            // Any exception becomes status -1 with its message.
            return new Result(-1, e.getMessage(), null);
        }
    }
}
