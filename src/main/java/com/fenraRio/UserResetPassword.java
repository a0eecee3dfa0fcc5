/*
 * Asks the cloud server to start a password reset for a user name and email, posting them as HTTPS
 * form fields and turning the reply into a Result. The two-argument run wraps its inputs in
 * RequestParams and delegates to the other run. That run returns non-200 HTTP codes directly,
 * parses a 200 body with Gson, and maps any exception to code -1.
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

public class UserResetPassword {
	private static final String TAG = "ServicManager_ResetPassword";
	private static final String RESET_PASSWORD_URI = "/v1/user/request_pwd_reset";
	
	
	
	
	public static class RequestParams {
		public final String userName;
		public final String email;
		
		
		public RequestParams(String userName, String email) {
			this.userName = userName;
			this.email = email;
		}
		
		
		public void showInfo() {
			Log.i(TAG, "User Name = " + userName);
			Log.i(TAG, "Email = " + email);
		}
		
		
		public List<NameValuePair> getNameValuePairList() { 
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
			
			nameValuePairList.add(new BasicNameValuePair("username", userName));
			nameValuePairList.add(new BasicNameValuePair("email", email));
			
			return nameValuePairList;
		}
	}
	
	
		
	
	public static class Result {
		public final int statusCode;
		public final String message;
		
		
		public Result(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = (message == null)? "null":message;
		}
		
		
		public void showInfo() {
			Log.i(TAG, "Status Code: %d", statusCode);
			Log.i(TAG, "Message: %s", message);
		}
	}
	
	
	
	
	
	/**
	 * Unlike registration, the reply carries a top-level message next to the one inside status.
	 */
	private static class ResponseJsonObject {
		class Status {
			String code;
			String message;
		}
		
		Status status;
		String message;
	}
	
	
	
	
	
	public static Result run(String userName, String email, int timeout) {
		
		return run(new RequestParams(userName, email), timeout);
	}
	
	
	

	public static Result run(RequestParams requestParams, int timeout) {
		try {
			HttpResponse response = Util.httpsPost(Define.CLOUD_SERVER_URL + RESET_PASSWORD_URI, requestParams.getNameValuePairList(), timeout);
			int statusCode = response.getStatusLine().getStatusCode();
			String responseContext;
			
			if (statusCode != HttpStatus.SC_OK) {
				return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode));
			}
			
			
			responseContext = EntityUtils.toString(response.getEntity());
			ResponseJsonObject jsonObj = (new Gson()).fromJson(responseContext, ResponseJsonObject.class);

			// Both messages are joined with a comma, e.g. a status message "OK" and a message
			// "mail sent" give "OK, mail sent"; an absent one appears as null.
			return new Result(Integer.parseInt(jsonObj.status.code), String.format("%s, %s", jsonObj.status.message, jsonObj.message));
			
		} catch (Exception e) {
			// A missing status or a non-numeric code throws here too, so -1 covers parse errors as
			// well as network failures.
			return new Result(-1, e.getMessage());
		}
	}
}
