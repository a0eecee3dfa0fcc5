/*
 * Registers a user with the cloud server by posting form fields over HTTPS and turning the reply
 * into a Result. The field-by-field run wraps its arguments in RequestParams and delegates to the
 * other run. That run sends getNameValuePairList to the registration path, then either reports a
 * non-200 HTTP status directly or parses the JSON body with Gson. Every failure, including a
 * thrown exception, comes back as a Result rather than propagating.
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

public class UserRegistration {
	private static final String TAG = "ServicManager_UserRegistration";
	private static final String REGISTRATION_URI = "/v1/user/registration";
	
	
	
	
	public static class RequestParams {
		public final String registrationType;
		public final String countryCode;
		public final String mobileNumber;
		public final String password;
		public final String smsValidationPinCode;
		public final String email;
		public final String userName;
		public final String serviceName;
		public final boolean generateCertificate;
		
		
		public RequestParams(String registrationType, String countryCode, String mobileNumber, String password, String smsValidationPinCode,
				String email, String userName, String serviceName, boolean generateCertificate) {
			this.registrationType = registrationType;
			this.countryCode = countryCode;
			this.mobileNumber = mobileNumber;
			this.password = password;
			this.smsValidationPinCode = smsValidationPinCode;
			this.email = email;
			this.userName = userName;
			this.serviceName = serviceName;
			this.generateCertificate = generateCertificate;
		}
		
		
		public void showInfo() {
			Log.i(TAG, "Registration Type = " + registrationType);
			Log.i(TAG, "Country Code = " + countryCode);
			Log.i(TAG, "Mobile Number = " + mobileNumber);
			// The password is masked in the log; only whether it is present is shown.
			Log.i(TAG, "Password = " + (password == null ? "null" : "****"));
			Log.i(TAG, "SMS Validation Pin Code = " + smsValidationPinCode);
			Log.i(TAG, "Email = " + email);
			Log.i(TAG, "User Name = " + userName);
			Log.i(TAG, "Service Name = " + serviceName);
			Log.i(TAG, "Generate Certificate = " + generateCertificate);
		}
		
		
		/**
		 * Builds the form body in a fixed order using the server's field names; null values are
		 * passed on as they are, and the certificate flag is sent as the text true or false.
		 */
		public List<NameValuePair> getNameValuePairList() { 
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
			
			nameValuePairList.add(new BasicNameValuePair("type", registrationType));
			nameValuePairList.add(new BasicNameValuePair("cc", countryCode));
			nameValuePairList.add(new BasicNameValuePair("mobile_number", mobileNumber));
			nameValuePairList.add(new BasicNameValuePair("pw", password));
			nameValuePairList.add(new BasicNameValuePair("vd_code", smsValidationPinCode));
			nameValuePairList.add(new BasicNameValuePair("email", email));
			nameValuePairList.add(new BasicNameValuePair("username", userName));
			nameValuePairList.add(new BasicNameValuePair("reg_service", serviceName));
			nameValuePairList.add(new BasicNameValuePair("genCert", String.valueOf(generateCertificate)));
			
			return nameValuePairList;
		}
	}
	
	
		
	
	/**
	 * Carries the outcome of run; message and keyStore are never null, since a null input is
	 * stored as the literal "null".
	 */
	public static class Result {
		public final int statusCode;
		public final String message;
		public final String keyStore;
		
		
		public Result(int statusCode, String message, String keyStore) {
			this.statusCode = statusCode;
			this.message = (message == null)? "null":message;
			this.keyStore = (keyStore == null)? "null":keyStore;
		}
		
		
		public void showInfo() {
			Log.i(TAG, "Status Code: %d", statusCode);
			Log.i(TAG, "Message: %s", message);
			Log.i(TAG, "Key Store: %s", keyStore);
		}
	}
	
	
	
	
	
	/**
	 * Gson fills these fields from the matching JSON keys status.code, status.message and
	 * keystore; keys that are absent leave the field null.
	 */
	private static class ResponseJsonObject {
		class Status {
			String code;
			String message;
		}
		
		Status status;
		String keystore;
	}
	
	
	
	
	
	public static Result run(String registrationType, String countryCode, String mobileNumber, String password, String smsValidationPinCode,
			String email, String userName, String serviceName, boolean generateCertificate, int timeout) {
		
		return run(new RequestParams(registrationType, countryCode, mobileNumber, password, smsValidationPinCode,
				email, userName, serviceName, generateCertificate),
				timeout);
	}
	
	
	

	public static Result run(RequestParams requestParams, int timeout) {
		try {
			HttpResponse response = Util.httpsPost(Define.CLOUD_SERVER_URL + REGISTRATION_URI, requestParams.getNameValuePairList(), timeout);
			int statusCode = response.getStatusLine().getStatusCode();
			String responseContext;
			
			if (statusCode != HttpStatus.SC_OK) {
				// For a non-200 reply the body is not read; the HTTP code is returned with the
				// text Define.HTTP_STATUS_CODE gives for it, and no key store.
				return new Result(statusCode, Define.HTTP_STATUS_CODE(statusCode), null);
			}
			
			
			responseContext = EntityUtils.toString(response.getEntity());
			
			ResponseJsonObject jsonObj = (new Gson()).fromJson(responseContext, ResponseJsonObject.class);

			// The server's own status code replaces the HTTP 200, so a caller must check
			// statusCode for the application result. A missing status or a non-numeric code throws
			// and falls into the catch below.
			return new Result(Integer.parseInt(jsonObj.status.code), jsonObj.status.message, jsonObj.keystore);
			
		} catch (Exception e) {
			// -1 marks a local failure such as a network error, unreadable JSON or a bad status
			// code, with the exception message as text.
			return new Result(-1, e.getMessage(), null);
		}
	}
}
