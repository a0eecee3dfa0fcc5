/*
 * Static helpers that convert between ints and big-endian byte arrays, log byte arrays as hex,
 * hash strings to lowercase hex with MD5 or SHA-1, and post form fields over HTTP. The TLV code
 * relies on byteToInt to read lengths and on showByteArray for its debug dumps. Bad input to the
 * logging and hashing helpers is logged and answered with an early return or null, whereas
 * byteToInt and httpsPost throw.
 */
package com.melvetro.utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

public class Util {
	private static final String TAG = "Util";
	
	/***************************************************/
	/********************  tools  **********************/
	/***************************************************/
	
	public static final int INT_MAX_BYTE_SIZE = 4;
	
	/**
	 * Keeps the low-order byteSize bytes of the big-endian form, so high bytes are silently
	 * dropped: intToByte(0x01020304, 2) gives {0x03, 0x04}, and intToByte(300, 1) gives {0x2C}. A
	 * size outside 1 to 4 returns an empty array instead of throwing.
	 */
	public static byte[] intToByte(int integer, int byteSize) {
		if ((byteSize < 1) || (INT_MAX_BYTE_SIZE < byteSize)) {
			Log.w("Util.intToByte", "byte size is out of range");
			return new byte[0];
		}
		
		byte[] integerBytes = ByteBuffer.allocate(INT_MAX_BYTE_SIZE).putInt(integer).array();
		return ByteBuffer.allocate(byteSize)
                         .put(integerBytes, INT_MAX_BYTE_SIZE - byteSize , byteSize)
                         .array();
	}
	
	public static byte[] intToByte(int integer) {
		return intToByte(integer, INT_MAX_BYTE_SIZE);
	}
	
	/**
	 * Big-endian fold of one to four bytes; masking each byte with 0xFF stops sign extension. For
	 * example, {0x01, 0x00} gives 256. With four bytes and a leading byte of 0x80 or more, the
	 * shifts carry into the sign bit and give a negative int, while shorter arrays always give a
	 * non-negative result.
	 */
	public static int byteToInt(byte[] byteArray) {
		if ((byteArray.length < 1) || (INT_MAX_BYTE_SIZE < byteArray.length))
			throw new IllegalArgumentException("byte array length is out of range (1~" + INT_MAX_BYTE_SIZE + ")");
		
		int integer = 0;
		for (int i = 0 ; i < byteArray.length ; i++)
			integer = (integer << 8) + (byteArray[i] & 0xFF);
		return integer;
	}
	
	public static void showByteArray(byte[] byteArray, String name) {
		if (byteArray == null) {
			Log.w("Util.showByteArray", "byte array should not be null");
			return;
		}
		
		if (name == null) {
			Log.w("Util.showByteArray", "name should not be null");
			return;
		}
		
		StringBuffer s = new StringBuffer(name + "[" + byteArray.length + "] = { ");
        for (int i = 0 ; i < byteArray.length ; i++) {
        	// Integer.toHexString gives a single digit for 0 to 15, so those bytes get a leading
        	// zero. Negative bytes are masked to 128 to 255, which already print as two digits.
        	// Example: 5 prints as 0x05 and -1 as 0xff.
        	s.append("0x" + ((0 <= byteArray[i] && byteArray[i] <= 0xF) ? "0" : "") + Integer.toHexString(byteArray[i] & 0xFF));
            if (i != (byteArray.length - 1))
            	s.append(", ");
        }
        s.append(" };");
        
        Log.i(TAG, s.toString());
	}
	
	public static void showByteArray(byte[] byteArray) {
		showByteArray(byteArray, "byte");
	}
	
	/***************************************************/
	/*********************  MD5  ***********************/
	/***************************************************/
	
	// MD5 (as hex string)
	public static String getMD5(String input) {
		if (input == null) {
			Log.e(TAG, "getMD5(): input should not be null");
			return null;
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() without a charset uses the platform default, so non-ASCII input can hash
			// differently from one platform to another.
			byte[] messageDigest = md.digest(input.getBytes());
			return bytesToHex(messageDigest);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getMD5(): failure, " + e.getMessage());
		}
		
		return null;
	}
	
	// SHA1 (as hex string)
	public static String getSHA1(String input) {
		if (input == null) {
			Log.e(TAG, "getSHA1(): input should not be null");
			return null;
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 encodes each char as one byte, so input.length() equals the encoded
			// length; characters outside that set are encoded as a substitute byte.
			md.update(input.getBytes("iso-8859-1"), 0, input.length());
			return bytesToHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getSHA1(): failure, " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getSHA1(): failure, " + e.getMessage());			
		}
		
		return null;
	}
	
	private static String bytesToHex(byte[] data) {
	    // Signum 1 keeps the digest non-negative. toString drops leading zeros, so padding
	    // restores them up to two digits a byte: 32 for MD5, 40 for SHA-1.
	    BigInteger number = new BigInteger(1, data);
	    String hashtext = number.toString(16);
	    // zero pad it to the digest's own width
	    while (hashtext.length() < data.length * 2)
	      hashtext = "0" + hashtext;
	    
	    return hashtext;
	}
    
	/***************************************************/
	/********************  HTTPS POST  *****************/
	/***************************************************/
	
	public static HttpResponse httpsPost(String url, List<NameValuePair> params, int timeout) throws ClientProtocolException, IOException {
		// Arguments are checked before any network work and fail with InvalidParameterException,
		// while a failed request surfaces as an IOException from execute.
		if ((url == null) || (url.length() == 0))
			throw new InvalidParameterException("url should not be null or empty");
		if (params == null)
			throw new InvalidParameterException("params should not be null or empty");
		if (timeout <= 0)
			throw new InvalidParameterException("timeout should not less then 0");
		
	    HttpPost httpRequest =new HttpPost(url);   
		// The pairs are sent as a URL-encoded form body using UTF-8.
		httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		// The client comes from SSL.getHttpClient with the given timeout, and the response is
		// returned to the caller unread.
		return SSL.getHttpClient(timeout).execute(httpRequest);
	}
}
