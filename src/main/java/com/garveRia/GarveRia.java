/*
 * Adds request tracking plus challenge-response pairing and authentication on top of the inherited
 * transport. sendCommand clones a command, stamps the user id on it, registers it with the request
 * manager under its serial and sends its built bytes. onDataReceived parses incoming bytes into
 * commands, hands each one that matches a pending serial to that request's callback, and passes
 * the rest to the application callback. A background HandlerThread polls once a second to drop
 * expired requests while any are pending. Pairing and authentication each chain two sendCommand
 * calls: a start command, then a response computed from the device's challenge, then a check of
 * the result.
 */
package com.garveRia;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.melvetro.callback.SendDataCallback;
import com.melvetro.utility.TLV;
import com.melvetro.utility.Util;
import com.garveRia.callback.AuthenticationCallback;
import com.garveRia.callback.GarveRiaCallback;
import com.garveRia.callback.SendCommandCallback;
import com.garveRia.callback.UserParingCallback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GarveRia extends AbstractGarveRia {
	private static final String TAG = "GarveRia-Android";
	private static final boolean DEBUG = true;
	
	/**
	 * Never null after construction, because a null argument is replaced by
	 * GarveRiaCallback.DEFAULT.
	 */
	private GarveRiaCallback mGarveRiaCallback = null;
	/**
	 * Holds requests that are waiting for a reply, looked up by command serial in onDataReceived
	 * and in the send-failure path.
	 */
	private GarveRiaRequestManager mRequestManager = new GarveRiaRequestManager();
	/**
	 * Serials that already received a matched reply, so a second reply with the same serial is
	 * logged as a repeat instead of being delivered as a new incoming command.
	 */
	private Set<String> mResponseSerialSet = new HashSet<String>();
	/**
	 * Age after which the polling tick discards a pending request; defaults to 10 seconds and is
	 * changed only through setRequestTimeout.
	 */
	private long mTimeoutMilliseconds = 10000L;
	
	private static final String THREAD_NAME = "GarveRiaThread";
	private HandlerThread mThread;
	private Handler mHandler;
	private static final int ACTION_CHECK_REQUEST_TIMEOUT = 0;
	
	public GarveRia(GarveRiaCallback garveRiaCallback) {
		// Hands this instance to the inherited setCallback before the callback field and the
		// polling thread are set up.
		setCallback(this);
		mGarveRiaCallback = garveRiaCallback==null?GarveRiaCallback.DEFAULT:garveRiaCallback;
		
		// The thread is started here and its looper backs mHandler, so timeout checks run off the
		// caller's thread.
		mThread = new HandlerThread(THREAD_NAME);
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Each tick first drops requests older than the timeout, then schedules the next
				// tick only if requests remain.
				case ACTION_CHECK_REQUEST_TIMEOUT:
					mRequestManager.clearTimeoutRequest(mTimeoutMilliseconds);
					checkRequestTimeout();
					break;
				default:
					invokeLogCallback(TAG, LOG_ERROR, "Unknown Action " + msg.what);
					break;
				}
			}
		};
	}
	
	/**
	 * True while a delayed tick is queued. It is read and written only under this object's lock,
	 * through the synchronized method and the synchronized block in sendCommand, so at most one
	 * chain of ticks is scheduled at a time.
	 */
	private boolean isStartCheckRequestTimeout = false;
	/**
	 * Ends the polling chain when no requests are pending; otherwise it queues another check one
	 * second later. Expiry is therefore detected on one-second ticks rather than at the exact
	 * timeout.
	 */
	private synchronized void checkRequestTimeout() {
		if(mRequestManager.isEmpty()) {
			isStartCheckRequestTimeout = false;
			return;
		} else {
			isStartCheckRequestTimeout = true;
		}
		
		Message msg = Message.obtain();
		msg.what = ACTION_CHECK_REQUEST_TIMEOUT;
		mHandler.sendMessageDelayed(msg, 1000);
	}
	
	@Override
	public void setRequestTimeout(long milliseconds) {
		// Zero or negative values are logged and ignored, so the previous timeout stays in effect.
		if(milliseconds <= 0) {
			invokeLogCallback(TAG, LOG_ERROR, "setRequestTimeout: milliseconds %d should be positive integer", milliseconds);
			return;
		}
		mTimeoutMilliseconds = milliseconds;
	}
	
	@Override
	public void sendCommand(final String peerId, final GarveRiaCommand command, SendCommandCallback callback) {
		// A null callback becomes the DEFAULT instance, so every later path can invoke it without
		// null checks.
		final SendCommandCallback sendCommandCallback = callback==null?SendCommandCallback.DEFAULT: callback;
		if(peerId == null || peerId.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "peerId shoud not be null or empty");
			invokeSendCommandErrorCallback(sendCommandCallback, peerId, command, ERR_FAILURE);
			return;
		}
		
		if(command == null) {
			invokeLogCallback(TAG, LOG_ERROR, "Cloud Agent Command should not be null");
			invokeSendCommandErrorCallback(sendCommandCallback, peerId, command, ERR_FAILURE);
			return;
		}
		
		// setUser and the later serial lookups work on the clone, not on the command object the
		// caller passed in.
		final GarveRiaCommand cloneCommand = command.clone();
		String uid = getUid();
		if(uid != null) {
			cloneCommand.setUser(uid);
		}
		// The request is registered, and polling started, before sendData runs. A reply that
		// arrives immediately can then find it by serial instead of being treated as an
		// unsolicited command.
		synchronized (this) {
			mRequestManager.add(peerId, cloneCommand, sendCommandCallback);
			if(!isStartCheckRequestTimeout) {
				checkRequestTimeout();
			}
		}
		sendData(peerId, cloneCommand.build(), new SendDataCallback() {
			@Override
			public void onSuccess(String peerId, int cid, byte[] data) {
				try {
					sendCommandCallback.onSendOut(peerId, cloneCommand);
				} catch(Exception e) {
					showCallbackExceptionLog("SendCommandCallback.onSendOut", e);
				}
			}
			@Override
			public void onFailure(String peerId, int cid, byte[] data, int errorCode) {
				// After a failed send the request is removed first, so it cannot later expire or
				// match a reply, and only then is onError reported.
				mRequestManager.popRequestBySerial(cloneCommand.getSerial());
				invokeSendCommandErrorCallback(sendCommandCallback, peerId, cloneCommand, errorCode);
			}
		});
	}
	
	@Override
	public void userParing(final String userId, final String deviceId, final String devicePinCode, final boolean debug, UserParingCallback callback) {
		final UserParingCallback userParingCallback = callback==null?UserParingCallback.DEFAULT:callback;
		if(userId == null || userId.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: userId should not be null or empty");
			invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
			return;
		}
		if(deviceId == null || deviceId.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: deviceId should not be null or empty");
			invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
			return;
		}
		if(devicePinCode == null || devicePinCode.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: devicePinCode should not be null or empty");
			invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
			return;
		}
		
		// The first pairing step sends the user id; the device is expected to answer with
		// pair_challenge.
		GarveRiaCommand pair_start = new GarveRiaCommand()
			.setCmdType(1)
			.setClasses(3)
			.setCmd("pair_start")
			.setVal(String.format("{\"id\":\"%s\"}", userId));
		sendCommand(deviceId, pair_start, new SendCommandCallback() {
			
			@Override
			public void onSendOut(String peerId, GarveRiaCommand command) {
				if(debug) {
					invokeLogCallback(TAG, LOG_ERROR, "SEND -> %s", command.getCmd());
					command.showInfo();
				}
			}
			
			@Override
			public void onResponse(String peerId, GarveRiaCommand command) {
				// Only a type 1, class 3 pair_challenge that carries a value is accepted; anything
				// else ends pairing with ERR_FAILURE.
				if(!(command.getCmdType()==1 && command.getClasses()==3 && command.getCmd()!=null && command.getVal()!=null && command.getCmd().equals("pair_challenge"))) {
					invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: Received Unexpected Response");
					command.showInfo();
					invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
					return;
				}
				if(debug) {
					invokeLogCallback(TAG, LOG_ERROR, "RECV <- %s", command.getCmd());
					command.showInfo();
				}
				
				String challenge; String id;
				try {
					JSONObject obj = new JSONObject(command.getVal());
					id = obj.getString("id");
					challenge = obj.getString("challenge");
				} catch (JSONException e) {
					invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: parse JSON failed %s", command.getVal());
					command.showInfo();
					invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
					return;
				}
				// The response and the key are MD5 digests of the same three strings in different
				// orders. For id "u", pin "1234" and challenge "c", the response is MD5("u1234c")
				// and the key is MD5("uc1234"). Only the response is sent; the key is passed to
				// onSuccess.
				String response = Util.getMD5(id+devicePinCode+challenge);
				final String USER_KEY = Util.getMD5(id+challenge+devicePinCode);
				
				GarveRiaCommand pair_response = new GarveRiaCommand()
					.setCmdType(1)
					.setClasses(3)
					.setCmd("pair_response")
					.setVal(String.format("{\"id\":\"%s\",\"response\":\"%s\"}", id, response));
				
				sendCommand(deviceId, pair_response, new SendCommandCallback() {
					@Override
					public void onSendOut(String peerId, GarveRiaCommand command) {
						if(debug) {
							invokeLogCallback(TAG, LOG_ERROR, "SEND -> %s", command.getCmd());
							command.showInfo();
						}
						
					}
					
					@Override
					public void onResponse(String peerId, GarveRiaCommand command) {
						if(!(command.getCmdType()==1 && command.getClasses()==3 && command.getCmd()!=null && command.getVal()!=null && command.getCmd().equals("pair_result"))) {
							invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: Received Unexpected Response");
							command.showInfo();
							invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, ERR_FAILURE);
							return;
						}
						if(debug) {
							invokeLogCallback(TAG, LOG_ERROR, "RECV <- %s", command.getCmd());
							command.showInfo();
						}
						
						// Code 200 means success. Any other code is read from the JSON value only
						// to log the device's reason and report it.
						if(command.getCode() == 200) {
							try {
								userParingCallback.onSuccess(userId, deviceId, devicePinCode, USER_KEY);
							} catch(Exception e) {
								showCallbackExceptionLog("UserParingCallback.onSuccess", e);
							}
							return;
						}
						
						String response;
						// Starts as null so the catch path can still pass it on. It stays null
						// when "response" or "code" is missing from the value.
						String code = null;
						try {
							JSONObject obj = new JSONObject(command.getVal());
							response = obj.getString("response");
							code = obj.getString("code");
						} catch (JSONException e) {
							invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: parse JSON failed %s", command.getVal());
							command.showInfo();
							invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, code, ERR_FAILURE);
							return;
						}
						invokeLogCallback(TAG, LOG_ERROR, "User Paring failure: " + response);
						command.showInfo();
						// This uses the fixed-arity log overload, so a '%' inside the device's
						// text is not treated as a format specifier.
						invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, code, ERR_FAILURE);
					}
					
					@Override
					public void onError(String peerId, GarveRiaCommand command, int errorCode) {
						invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: peerId = %s, command = %s, error = %s",
								peerId, command.getCmd(), getDescription(errorCode));
						command.showInfo();
						invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, errorCode);
					}
				});
				
			}
			
			@Override
			public void onError(String peerId, GarveRiaCommand command, int errorCode) {
				invokeLogCallback(TAG, LOG_ERROR, "User Paring Failure: peerId = %s, command = %s, error = %s",
						peerId, command.getCmd(), getDescription(errorCode));
				command.showInfo();
				invokeUserParingFailureCallback(userParingCallback, userId, deviceId, devicePinCode, null, errorCode);		
			}
		});
	}
	
	@Override
	public void userParing(String userId, String deviceId, String devicePinCode, UserParingCallback userParingCallback) {
		// Same as the full overload with debug logging turned off.
		userParing(userId, deviceId, devicePinCode,	false, userParingCallback);
	}
	
	/**
	 * Follows the pairing flow exactly, with userKey in place of the pin and auth_challenge and
	 * auth_result as the expected replies.
	 */
	@Override
	public void authentication(final String userId, final String deviceId, final String userKey, final boolean debug, AuthenticationCallback callback) {
		final AuthenticationCallback authenticationCallback = callback==null?AuthenticationCallback.DEFAULT:callback;
		if(userId == null || userId.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: userId should not be null or empty");
			invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
			return;
		}
		if(deviceId == null || deviceId.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: deviceId should not be null or empty");
			invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
			return;
		}
		if(userKey == null || userKey.equals("")) {
			invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: userKey should not be null or empty");
			invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
			return;
		}
		
		GarveRiaCommand auth_start = new GarveRiaCommand()
			.setCmdType(1)
			.setClasses(3)
			.setCmd("auth_start")
			.setVal(String.format("{\"id\":\"%s\"}", userId));
		sendCommand(deviceId, auth_start, new SendCommandCallback() {
			
			@Override
			public void onSendOut(String peerId, GarveRiaCommand command) {
				if(debug) {
					invokeLogCallback(TAG, LOG_ERROR, "SEND -> %s", command.getCmd());
					command.showInfo();
				}
			}
			
			@Override
			public void onResponse(String peerId, GarveRiaCommand command) {
				if(!(command.getCmdType()==1 && command.getClasses()==3 && command.getCmd()!=null && command.getVal()!=null && command.getCmd().equals("auth_challenge"))) {
					invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: Unexpected Response");
					command.showInfo();
					invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
					return;
				}
				if(debug) {
					invokeLogCallback(TAG, LOG_ERROR, "RECV <- %s", command.getCmd());
					command.showInfo();
				}
				
				String challenge; String id;
				try {
					JSONObject obj = new JSONObject(command.getVal());
					id = obj.getString("id");
					challenge = obj.getString("challenge");
				} catch (JSONException e) {
					invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: parse JSON failed %s", command.getVal());
					command.showInfo();
					invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
					return;
				}
				// Digests are built as in pairing. For id "u", key "k" and challenge "c", the
				// response is MD5("ukc") and the nonce returned on success is MD5("uck").
				String response = Util.getMD5(id+userKey+challenge);
				final String USER_NONCE = Util.getMD5(id+challenge+userKey);
				
				GarveRiaCommand auth_response = new GarveRiaCommand()
					.setCmdType(1)
					.setClasses(3)
					.setCmd("auth_response")
					.setVal(String.format("{\"id\":\"%s\",\"response\":\"%s\"}", id, response));
				
				sendCommand(peerId, auth_response, new SendCommandCallback() {
					
					@Override
					public void onSendOut(String peerId, GarveRiaCommand command) {
						if(debug) {
							invokeLogCallback(TAG, LOG_ERROR, "SEND -> %s", command.getCmd());
							command.showInfo();
						}
					}
					
					@Override
					public void onResponse(String peerId, GarveRiaCommand command) {
						if(!(command.getCmdType()==1 && command.getClasses()==3 && command.getCmd()!=null && command.getVal()!=null && command.getCmd().equals("auth_result"))) {
							invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: Unexpected Response");
							command.showInfo();
							invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
							return;
						}
						if(debug) {
							invokeLogCallback(TAG, LOG_ERROR, "RECV <- %s", command.getCmd());
							command.showInfo();
						}
						
						if(command.getCode() == 200) {
							try {
								authenticationCallback.onSuccess(userId, deviceId, userKey, USER_NONCE);
							}catch(Exception e) {
								showCallbackExceptionLog("AuthenticationCallback.onSuccess", e);
							}
							return;
						}
						
						// Unlike pairing, only "response" is read here; the failure callback takes
						// no return code.
						String response;
						try {
							JSONObject obj = new JSONObject(command.getVal());
							response = obj.getString("response");
						} catch (JSONException e) {
							invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: parse JSON failed %s", command.getVal());
							command.showInfo();
							invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
							return;
						}
						invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: " + response);
						command.showInfo();
						invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, ERR_FAILURE);
					}
					
					@Override
					public void onError(String peerId, GarveRiaCommand command, int errorCode) {	
						invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: peerId = %s, Command = %s, reason = %s", peerId, command.getCmd(), getDescription(errorCode));
						command.showInfo();
						invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, errorCode);
					}
				});
				
			}
			
			@Override
			public void onError(String peerId, GarveRiaCommand command, int errorCode) {
				invokeLogCallback(TAG, LOG_ERROR, "Authentication Failure: peerId = %s, Command = %s, reason = %s", peerId, command.getCmd(), getDescription(errorCode));
				command.showInfo();
				invokeAuthenticationFailureCallback(authenticationCallback, userId, deviceId, userKey, errorCode);
			}
		});
	}
	
	@Override
	public void authentication(String userId, String deviceId, String userKey, AuthenticationCallback authenticationCallback) {
		authentication(userId, deviceId, userKey, false, authenticationCallback);
	}
	
	/**
	 * The invoke helpers call application callbacks inside try/catch, so an exception thrown by
	 * the application is logged and does not break the caller's flow.
	 */
	protected void invokeSendCommandErrorCallback(SendCommandCallback sendCommandCallback, final String peerId, final GarveRiaCommand garveRiaCommand, final int errorCode) {
		try {
			sendCommandCallback.onError(peerId, garveRiaCommand, errorCode);
		} catch(Exception e) {
			showCallbackExceptionLog("SendCommandCallback.onError", e);
		}
	}
	
	protected void invokeUserParingFailureCallback(UserParingCallback userParingCallback, final String userId, final String deviceId, final String devicePinCode, final String returnCode, final int errorCode) {
		try {
			userParingCallback.onFailure(userId, deviceId, devicePinCode, returnCode, errorCode);
		} catch(Exception e) {
			showCallbackExceptionLog("UserParingCallback.onFailure", e);
		}
	}
	
	protected void invokeAuthenticationFailureCallback(AuthenticationCallback authenticationCallback, final String userId, final String deviceId, final String userKey, final int errorCode) {
		try {
			authenticationCallback.onFailure(userId, deviceId, userKey, errorCode);
		} catch(Exception e) {
			showCallbackExceptionLog("AuthenticationCallback.onFailure", e);
		}
	}
	
	/**
	 * With exactly three arguments, Java selects this fixed-arity overload, so such messages are
	 * never passed through String.format.
	 */
	private void invokeLogCallback(String tag, int level, String message) {
		try {
			mGarveRiaCallback.onLogCallback(tag, level, message);
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onLogCallback", e);
		}
	}
	/**
	 * Formats first, then delegates; a format or argument mismatch here throws from String.format
	 * before any logging happens.
	 */
	private void invokeLogCallback(String tag, int level, String format, Object... args) {
		invokeLogCallback(tag, level, String.format(format, args));
	}
	
	/**
	 * This and the following overrides forward events to the application callback, logging any
	 * exception it throws.
	 */
	@Override
	public void onSsdpNeighborChanged() {
		try {
			mGarveRiaCallback.onSsdpNeighborChanged();
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onSsdpNeighborChanged", e);
		}
	}
	
	@Override
	public void onMqttStatusChanged(boolean status) {
		try {
			mGarveRiaCallback.onMqttStatusChanged(status);
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onMqttStatusChanged", e);
		}
	}
	
	@Override
	public void onDisconnected(String peerId, int cid, int connectionCode) {
		try {
			mGarveRiaCallback.onDisconnected(peerId, cid, connectionCode);
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onDisconnected", e);
		}
	}
	
	/**
	 * One buffer can hold several commands. If the parser throws TLV.TlvException, no command from
	 * that buffer is handled and the raw bytes are dumped.
	 */
	public void onDataReceived(String peerId, int cid, byte[] data) {
		try {
			for(GarveRiaCommand garveRiaCommand : GarveRiaCommand.parser(data)) {

				GarveRiaRequestManager.Request req;
				// Popping the request means a duplicate reply with the same serial falls to the
				// else branch. The serial is then found in mResponseSerialSet and skipped.
				if((req = mRequestManager.popRequestBySerial(garveRiaCommand.getSerial())) != null) {
					mResponseSerialSet.add(garveRiaCommand.getSerial());
					try {
						req.callback.onResponse(req.peerId, garveRiaCommand);
					} catch(Exception e) {
						showCallbackExceptionLog("SendCommandCallback.onResponse", e);
					}
				} else {
					// The set holds only serials that were matched above. A reply whose request
					// was already removed by timeout or by send failure is therefore delivered
					// through onReceivedCommand like any incoming command.
					if(mResponseSerialSet.contains(garveRiaCommand.getSerial())) {
						invokeLogCallback(TAG, LOG_ERROR, "Repeated Cloud Agent Command Response. Serial = %s", garveRiaCommand.getSerial());
						continue;
					}
					try {
						mGarveRiaCallback.onReceivedCommand(peerId, cid, garveRiaCommand);
					} catch (Exception e) {
						showCallbackExceptionLog("GarveRia.onReceivedCommand", e);
					}
				}
			}
		} catch (TLV.TlvException e) {
			// The whole buffer is discarded and dumped for diagnosis; nothing is forwarded to the
			// application.
			invokeLogCallback(TAG, LOG_ERROR, "Received Data is not the Cloud Agent Command Format");
			Util.showByteArray(data, "Dropped Data");
		}
	}
	
	@Override
	public void onServiceManagerCallback(String type, String command, String value) {
		try {
			mGarveRiaCallback.onServiceManagerCallback(type, command, value);
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onServiceManagerCallback", e);
		}
	}
	
	@Override
	public void onLogCallback(String tag, int level, String message) {
		try {
			mGarveRiaCallback.onLogCallback(tag, level, message);
		} catch (Exception e) {
			showCallbackExceptionLog("GarveRia.onLogCallback", e);	
		}
	}
}
