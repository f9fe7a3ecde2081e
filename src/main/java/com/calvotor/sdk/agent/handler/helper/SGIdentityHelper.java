/*
 * Client-side calls to an account service: email login, registration and logout, password reset,
 * verification-mail resend, profile update, device first-seen lookup and Facebook-based login,
 * plus URL builders and two alert dialogs. Each remote call signs a colon-joined list with
 * SGSharedUtil.getSHA1 to make a "tag": game ID, platform, sometimes version, call-specific fields
 * and the API key. It then builds a form body, starts a new thread and POSTs the body through
 * SGHttpUtil. Results reach listener callbacks on that background thread. Login and registration
 * responses go to SGSharedVars for parsing and storing; the other calls read a status field here.
 * SGSharedVars is the shared state: it supplies the game ID, API key and stored keys (fb_*, token,
 * mat_id), and the Facebook login methods must store profile keys in it before the ID request
 * reads them back.
 */
package com.calvotor.sdk.agent.handler.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvotor.sdk.agent.listener.SGAuthenticationListener;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.lib.fb.FacebookError;
import com.calvotor.sdk.lib.fb.Util;
import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SGIdentityHelper {
	
	/**
	 * Prefix put before every log line from this class, giving text like "SG_IDENTITY_HELPER :
	 * message".
	 */
	private static final String TAG = "SG_IDENTITY_HELPER" + " : ";
	
	/**
	 * The value URL-encoded as UTF-8, as a form body carries it; null stays the text null.
	 */
	private static String encode(String value) {
		// Java requires every platform to support UTF-8, so the catch cannot fire; it is wrapped
		// unchecked so callers need no throws clause. A space becomes '+' and '@' becomes %40, for
		// example "a b@c" turns into "a+b%40c".
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Opens a plain TCP connection to port 80 with a 5000 ms timeout and reports true only if the
	 * connect completes. Unknown host, refusal and timeout all arrive as IOException and give
	 * false. The call blocks for up to the timeout plus DNS lookup, so it belongs off the main
	 * thread.
	 */
	public static boolean checkSegaIdHostAvailability(String host) {
		Socket socket = new Socket();
		boolean isAvailable = false;
		try {
			SocketAddress socketAddress = new InetSocketAddress(host, 80);
			socket.connect(socketAddress, 5000);
			isAvailable = socket.isConnected();
		} catch (IOException e) {
			isAvailable = false;
			SGLog.logError(TAG, "Exception in Host avaialability check");
		} finally {
			try {
				// Closing in finally frees the socket whether or not connect succeeded; a close
				// error is ignored because the result is already decided.
				socket.close();
			} catch (IOException ioe) {
				// ignored
			}			
		}
		return isAvailable;
	}
	
	public static String constructUrlPrefixForSegaIdDialogBox(SGSharedVars instance) {
		String locale = (Locale.getDefault()).getLanguage();
		StringBuilder url =new StringBuilder("http://pages.example/");
		url.append("layer")
		.append("/")
		.append(instance.getAppName())
		.append("/")
		.append(locale)
		.append("/");
		return url.toString();
	}
	
	public static void forgotPassword(final String email, SGSharedVars instance, final SGAuthenticationListener listener) {
		final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
		
		// The tag signs the raw email while the body carries the encoded one. For gameId "g1",
		// email "a@b" and key "k" the signed text is "g1:android:1.0:a@b:k". The field order must
		// stay as the server rebuilds it, or it will reject the tag.
		final String input = String.format("%s:%s:%s:%s:%s", gameId, platform, version,
        		email, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		// gameId, tag, platform and version go into the body unencoded, so they must hold only
		// form-safe characters; only the user-entered email is encoded.
		final String body = String.format("gameId=%s&email=%s&tag=%s&platform=%s&version=%s", gameId,
    			encode(email), tag, platform, version);
		
		// Everything after this point runs on a new thread, so listener callbacks never arrive on
		// the caller's thread; a UI listener has to post back to the main thread itself.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/fp");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		// Any status other than 200 gives a fixed error. A 200 whose entity is null
		    		// fires no callback at all.
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		    			
		            	// With a null listener the body is not even read, since no one would
		            	// receive the outcome.
		            	if (httpEntity != null && listener != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		JSONObject respJsonObj = new JSONObject(responseStr);
		            		// optInt yields 0 when "status" is missing or not numeric, so only an
		            		// explicit 1 counts as success. {"status":1} calls onResetPassword,
		            		// while {"status":0,"error":"x"} calls onError("x").
		            		int status = respJsonObj.optInt("status");
		            		
		            		if (status == 1)
		            			listener.onResetPassword();
		            		else {
		            			String errorMsg = respJsonObj.optString("error");
		            			// An empty or absent "error" field falls back to the default text.
		            			listener.onError((errorMsg.length() > 0) ? errorMsg : "Failed to request password reset");
		            		}
			                    
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Failed to request password reset; Invalid server response.");
		    		
		    	} catch (Exception e) {
		    		// Network, JSON and entity failures all end here with the same generic
		    		// message, so callers cannot tell them apart.
		    		SGLog.logInfo(TAG, "Failed to request password reset");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Failed to request password reset");
		    	}
			}
		});
		
		th.start();

	}
	
	/**
	 * Reads the four fb_* values that loginSegaIdWithFB stored just before calling here. The
	 * access token is the one argument passed directly instead of read from storage.
	 */
	public static void getAndStoreFBMetricsId(final SGAuthenticationListener listener,
    		final Bundle checkForMoreGames, final String deviceCode, final SGSharedVars instance, String accessToken) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
    	final String fb_id = instance.getKey("fb_id");
    	final String fb_realname = instance.getKey("fb_realname");
    	final String fb_dob = instance.getKey("fb_dob");
    	final String fb_email = instance.getKey("fb_email");
    	
    	// Of the Facebook fields, only the email is covered by the tag; the ID, token, name and
    	// birthday are sent unsigned.
    	final String input = String.format("%s:%s:%s:%s:%s", gameId, platform, version,
        		fb_email, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		// fb_id, the access token and deviceCode go in raw, and name, birthday and email are
		// encoded. A stored value that is null is sent as the text "null" by encode.
		final String body = String.format("gameId=%s&fb_id=%s&fb_token=%s&tag=%s&real_name=%s&dob=%s&deviceCode=%s&platform=%s&version=%s&email=%s", gameId,
    			fb_id, accessToken, tag, encode(fb_realname), encode(fb_dob), deviceCode, platform, version, encode(fb_email));
		
    	Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/xli");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		            	if (httpEntity != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		// Parsing, storing the ID and success or error reporting are left to
		            		// checkAndStoreFBMetricsId along with the bundle. This method itself
		            		// reports only transport-level failures.
		            		instance.checkAndStoreFBMetricsId(checkForMoreGames, responseStr, listener);
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Acme ID login with FB incomplete. Failed to fetch player ID. Invalid server response");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Acme ID login with FB incomplete. Failed to fetch player ID");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Acme ID login with FB incomplete. Failed to fetch player ID");
		    	}
			}
		});
		
		th.start();
    }
    
    /**
     * Same request flow as getAndStoreFBMetricsId, but errors go to
     * SGWebLoginListener.onLoginError and the external ID is the caller's value.
     */
    public static void getAndStoreMetricsId(final String externalID,
    		final SGWebLoginListener listener, final Bundle checkForMoreGames, final String deviceCode, final SGSharedVars instance) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
		// The ID type is fixed at 1 and sent as a number. The email is whatever loginWithFB last
		// stored under fb_email.
		final int idType = 1;
		final String email = instance.getKey("fb_email");
    	
    	// this signature does not include the version
    	final String input = String.format("%s:%s:%s:%s", gameId, platform,
    			externalID, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		// externalID is signed raw in the tag but encoded in the body; the key is platformCode
		// here, not platform.
		final String body = String.format("gameId=%s&idType=%s&extID=%s&tag=%s&deviceCode=%s&platformCode=%s&version=%s&email=%s", gameId,
    			idType, encode(externalID), tag, deviceCode, platform, version, encode(email));
		
    	Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/i2");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		            	if (httpEntity != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		// The response, the bundle and the listener pass to
		            		// checkAndStoreMetricsId, which decides what the listener hears on
		            		// success.
		            		instance.checkAndStoreMetricsId(checkForMoreGames, responseStr, listener);
		            	} 
		    		} else if (listener != null)
		    			listener.onLoginError("Failed to fetch player ID, Invalid server response");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Failed to fetch player ID");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onLoginError("Failed to fetch player ID");
		    	}
			}
		});
		
		th.start();
    }
    
    /**
     * Asks the server when this device code was first seen, signing game, platform, version,
     * device code and key.
     */
    public static void getDeviceFirstSeenDate(String deviceCode, SGSharedVars instance, final SGAuthenticationListener listener) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
		
    	final String input = String.format("%s:%s:%s:%s:%s", gameId, platform, version,
    			deviceCode, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		final String body = String.format("gameId=%s&tag=%s&deviceCode=%s&platformCode=%s&version=%s", gameId,
    			tag, deviceCode, platform, version);
		
    	Thread th = new Thread(new Runnable() {
			
			// Silences the lint warning about building a SimpleDateFormat without an explicit
			// Locale; parsing therefore uses the device's default locale.
			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/drd");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		            	if (httpEntity != null && listener != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		JSONObject respJsonObj = new JSONObject(responseStr);
		            		int status = respJsonObj.optInt("status");
		            		
		            		if (status == 1) {
		            			// A new formatter per call avoids sharing SimpleDateFormat, which
		            			// is not thread-safe, across these threads. The text must be
		            			// two-digit month, two-digit day, then a four-digit year,
		            			// separated by slashes. A missing "date" gives "", and the
		            			// ParseException lands in the generic catch below.
		            			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		            			listener.onDeviceFirstSeen(format.parse(respJsonObj.optString("date")));
		            		} else {
		            			String errorMsg = respJsonObj.optString("error");
		            			listener.onError((errorMsg.length() > 0) ? errorMsg : "Failed to fetch device first seen date");
		            		}            			
		                    
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Failed to fetch device first seen date; Invalid server response.");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Failed to fetch device first seen date");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Failed to fetch device first seen date");
		    	}
			}
		});
		
		th.start();
    }
    
    public static void resendVerificationEmail(String email, String deviceCode, SGSharedVars instance, final SGAuthenticationListener listener) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
		
    	// In this tag deviceCode comes before email, while the body lists email first. Signed
    	// order and body order are independent, so only the tag order has to match the server.
    	final String input = String.format("%s:%s:%s:%s:%s:%s", gameId, platform, version,
    			deviceCode, email, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		final String body = String.format("gameId=%s&email=%s&tag=%s&deviceCode=%s&platformCode=%s&version=%s", gameId,
    			encode(email), tag, deviceCode, platform, version);
		
    	Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/rve");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		            	if (httpEntity != null && listener != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		JSONObject respJsonObj = new JSONObject(responseStr);
		            		int status = respJsonObj.optInt("status");
		            		
		            		if (status == 1)
		            			listener.onResendVerificationEmail();
		            		else {
		            			String errorMsg = respJsonObj.optString("error");
		            			listener.onError((errorMsg.length() > 0) ? errorMsg : "Failed to request verification mail resend");
		            		}			            			
		                    
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Failed to request verification mail resend; Invalid server response.");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Failed to request verification mail resend");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Failed to request verification mail resend");
		    	}
			}
		});
		
		th.start();
    }
    
    /**
     * Uses the same tag fields as resendVerificationEmail. The password goes into the body as "pd"
     * after encoding but is not part of the tag.
     */
    public static void segaLogin(String email, String password, final SGAuthenticationListener listener, String deviceCode, final SGSharedVars instance) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
    	final String input = String.format("%s:%s:%s:%s:%s:%s", gameId, platform, version,
    			deviceCode, email, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		final String body = String.format("gameId=%s&email=%s&pd=%s&tag=%s&deviceCode=%s&platformCode=%s&version=%s", gameId,
    			encode(email), encode(password), tag, deviceCode, platform, version);
		
    	Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/li");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		            	if (httpEntity != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		// Login shares checkAndStoreSegaMetricsId with segaRegister, so both
		            		// report their outcome through the same response handling.
		            		instance.checkAndStoreSegaMetricsId(responseStr, listener);
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Acme ID login with email failed. Failed to fetch player ID. Invalid server response");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Acme ID login with email failed. Failed to fetch player ID");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Acme ID login with email failed. Failed to fetch player ID");
		    	}
			}
		});
		
		th.start();
    }
    
    public static void segaLogout(SGSharedVars instance) {
    	// With no stored session token there is nothing to end, so no request is sent.
    	if (instance.getKey("token").length() == 0)
    		return;
    	
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
    	final String matid = instance.getKey("mat_id");
    	final String token = instance.getKey("token");
    	
    	// The tag binds the session token and mat_id, so a logout signed for one session cannot be
    	// replayed with another token.
    	final String input = String.format("%s:%s:%s:%s:%s:%s",gameId,  platform, version, token, matid, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		final String body = String.format("gameId=%s&mid=%s&token=%s&tag=%s&platformCode=%s&version=%s", gameId,
    			matid, token, tag, platform, version);
    	
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/lo");
				
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);

		    		// Fire-and-forget: failures are only logged, no listener exists, and the
		    		// stored token is not cleared in this method.
		    		if (httpResponse.getStatusLine().getStatusCode() != 200) {
		    			SGLog.logInfo(TAG, "Acme logout failed, HTTP status code " + httpResponse.getStatusLine().getStatusCode());
		    		}
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Acme logout failed");
		    		e.printStackTrace();
		    	}
			}
		});
		
		th.start();
    }
    
    public static void segaRegister(JSONObject userJsonObj, String deviceCode, final SGAuthenticationListener listener, final SGSharedVars instance) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
    	// optString turns any missing key into "", so absent fields are sent as empty values
    	// instead of failing.
    	final String email = userJsonObj.optString("email");
    	final String password = userJsonObj.optString("pd");
    	final String realName = userJsonObj.optString("un");
    	final String avatarName = userJsonObj.optString("an");
    	final String dob = userJsonObj.optString("dob");
    	
    	
    	
    	// Only the email is signed; password, names, birthday and sub-topics are sent unsigned.
    	final String input = String.format("%s:%s:%s:%s:%s", gameId, platform, version,
        		email, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);

		String body = String.format("gameId=%s&email=%s&pd=%s&tag=%s&real_name=%s&avatar_name=%s&dob=%s&deviceCode=%s&platform=%s&version=%s", gameId,
    			encode(email), encode(password), tag, encode(realName), encode(avatarName), encode(dob), deviceCode, platform, version);
		String subTopic = userJsonObj.optString("subTopicList");
		// Each comma-separated topic becomes a repeated form key. "news,offers" appends
		// "&subTopicList=news&subTopicList=offers", and spaces are not trimmed, so "a, b" sends
		// "+b" as the second value.
		if (subTopic.length() > 0) {
			String[] subTopicArray = subTopic.split(",");
			for (String eachSubTopic : subTopicArray) {
				body = body.concat("&" + "subTopicList" + "=" + encode(eachSubTopic));
			}
		}	
		
		// body is reassigned in the loop, so the anonymous Runnable needs this final copy to
		// capture it.
		final String uriBody = body;
    	
    	Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/rg3");
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(uriBody));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		    			
		            	if (httpEntity != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		// Registration success is reported the same way as login, through
		            		// checkAndStoreSegaMetricsId.
		            		instance.checkAndStoreSegaMetricsId(responseStr, listener);
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Acme ID register with email failed. Invalid server response");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Acme ID register with email");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Acme ID register with email");
		    	}
			}
		});
		
		th.start();
    }
    
    public static void showAlert(Context context,String title, String message) {
        // The OK listener is empty because a positive button dismisses the dialog by itself. The
        // call must run on the main thread with a Context able to show windows, such as an
        // Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
               .setTitle(title)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	/**
     * Display Alert for Login/Logout
     */
    public static void showAlertForLoginAndLogout(Context context,String title, String message) {
        // Builds exactly the same dialog as showAlert.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
               .setTitle(title)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    public static void updateSegaProfile(String avatarName, String deviceCode, SGSharedVars instance, final SGAuthenticationListener listener) {
    	final String gameId = instance.getSegaGameId();
		final String platform = "android";
		final String version = "1.0";
		final String apiKey = instance.getSegaAPIKey();
    	
    	final String matid = instance.getKey("mat_id");
    	
    	// The tag covers deviceCode and mat_id but not the new avatar name, which is encoded only
    	// in the body.
    	final String input = String.format("%s:%s:%s:%s:%s:%s",gameId,  platform, version, deviceCode, matid, apiKey);
		final String tag = SGSharedUtil.getSHA1(input);
		
		// mat_id comes from storage and is sent raw as "mid"; if it was never stored, the server
		// sees whatever getKey returns.
		final String body = String.format("gameId=%s&mid=%s&avatar_name=%s&tag=%s&deviceCode=%s&platform=%s&version=%s", gameId, 
				matid, encode(avatarName), tag, deviceCode, platform, version);
    	
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost("https://im.example/up");
				
				httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		    	try {
		    		httpRequest.setEntity(new StringEntity(body));
		    		
		    		HttpResponse httpResponse = SGHttpUtil.execute(httpRequest);
		    		
		    		if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    			HttpEntity httpEntity = httpResponse.getEntity();
		    			
		            	if (httpEntity != null && listener != null) {
		            		String responseStr = SGSharedUtil.getResponseBody(httpEntity);
		            		JSONObject respJsonObj = new JSONObject(responseStr);
		            		int status = respJsonObj.optInt("status");
		            		
		            		// Same status rule as the other calls: only status 1 calls
		            		// onUpdateProfile.
		            		if (status == 1)
		            			listener.onUpdateProfile();
		            		else {
		            			String errorMsg = respJsonObj.optString("error");
		            			listener.onError((errorMsg.length() > 0) ? errorMsg : "Failed to update profile");
		            		}
			                    
		            	} 
		    		} else if (listener != null)
		    			listener.onError("Failed to update profile; Invalid server response.");
		    		
		    	} catch (Exception e) {
		    		SGLog.logInfo(TAG, "Failed to update profile");
		    		e.printStackTrace();
		    		if (listener != null)
		    			listener.onError("Failed to update profile");
		    	}
			}
		});
		
		th.start();
    }
    
    /**
     * Performs a blocking GET on the caller's thread and returns the "message" field, or "" when
     * that field is absent. Any failure leaves null, so callers must handle both null and "".
     */
    public static String getResponse(String url) {
		String response = "";
		String fbResponse = null;
		JSONObject json;
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse httpResponse = SGHttpUtil.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			response = EntityUtils.toString(httpEntity);
			json = Util.parseJson(response);
			fbResponse = json.optString("message");
			
		} catch (FacebookError e) {
			// A FacebookError from Util.parseJson is logged with fixed text; every other failure
			// logs the URL and the exception. Both paths return null.
			SGLog.logError(TAG, "error while parsing facebook response:");
		} catch (Exception e) {
			SGLog.logError(TAG, "Failed to fetch " + url + ": " + e);
		}
		return fbResponse;
    }
    
    public static void loginWithFB(Facebook fbInstance, SGWebLoginListener webLoginListener, Bundle checkIfMoreGames, String deviceCode, SGSharedVars instance) {
		try {
			// request("me") runs synchronously, so this method blocks its caller for the whole
			// profile fetch before handing off to a background thread.
			String response = fbInstance.request("me");
			JSONObject json = Util.parseJson(response);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("fb_email", json.optString("email"));
			params.put("fb_realname", json.optString("name"));
			params.put("fb_id", json.optString("id"));
			// These keys must be stored before the next call, because getAndStoreMetricsId reads
			// fb_email back from storage rather than taking it as an argument.
			instance.storeKeyValues(params);
			
			SGLog.logInfo(TAG, "fb_id" + json.optString("id"));
			// The Facebook user ID becomes the external ID signed in that request.
			getAndStoreMetricsId(json.optString("id"), webLoginListener, checkIfMoreGames, deviceCode, instance);
			
		} catch (MalformedURLException e) {
			// Only these four checked exceptions are caught, each ending in onLoginError; a
			// runtime exception propagates to the caller.
			SGLog.logError(TAG, "Malformed URL: " + e.getMessage());
			if (webLoginListener != null)
				webLoginListener.onLoginError("Login with FB failed,error parsing FB user info");
		} catch (IOException e) {
			SGLog.logError(TAG, e.getMessage());
			if (webLoginListener != null)
				webLoginListener.onLoginError("Login with FB failed, error parsing FB user info");
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
			if (webLoginListener != null)
				webLoginListener.onLoginError("Login with FB failed, error parsing FB user info");
		} catch (FacebookError e) {
			SGLog.logError(TAG, e.getMessage());
			if (webLoginListener != null)
				webLoginListener.onLoginError("Login with FB failed, error parsing FB user info");
		}
    }
    
    public static void loginSegaIdWithFB(Facebook fbInstance, SGAuthenticationListener listener, Bundle checkIfMoreGames, String deviceCode, SGSharedVars instance) {
		try {
			// Same flow as loginWithFB, but it also stores the birthday as fb_dob and reports
			// errors through SGAuthenticationListener.
			String response = fbInstance.request("me");
			JSONObject json = Util.parseJson(response);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("fb_realname", json.optString("name"));
			params.put("fb_email", json.optString("email"));
			params.put("fb_id", json.optString("id"));
			params.put("fb_dob", json.optString("birthday"));
			// getAndStoreFBMetricsId reads all four stored keys back, so this store has to come
			// first.
			instance.storeKeyValues(params);
			
			SGLog.logInfo(TAG, "fb_id" + json.optString("id"));
			getAndStoreFBMetricsId(listener, checkIfMoreGames, deviceCode, instance, fbInstance.getAccessToken());
			
		} catch (MalformedURLException e) {
			SGLog.logError(TAG, "Malformed URL: " + e.getMessage());
			if (listener != null)
				listener.onError("Acme ID login with FB failed, error parsing FB user info");
		} catch (IOException e) {
			SGLog.logError(TAG, e.getMessage());
			if (listener != null)
				listener.onError("Acme ID login with FB failed, error parsing FB user info");
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
			if (listener != null)
				listener.onError("Acme ID login with FB failed, error parsing FB user info");
		} catch (FacebookError e) {
			SGLog.logError(TAG, e.getMessage());
			if (listener != null)
				listener.onError("Acme ID login with FB failed, error parsing FB user info");
		}
    }
    
    public static String getFbAppId(Context context, SGSharedVars sharedVars) {
        // The bundle entry must look like "fbappid-12345", which yields "12345". Without the
        // prefix, or with nothing after it, an unchecked InvalidParameterException is thrown.
        String fbAppId = sharedVars.getBundle("com.calvotor.sdk.agent.fb_id") + "";
        if (fbAppId == null || fbAppId.trim().length() == 0) {
            throw new InvalidParameterException("No fb_app_id in manifest");
        }
        String filter = "fbappid-";
        if (fbAppId.startsWith(filter)) {
            fbAppId = fbAppId.replace(filter, "");
        } else {
            throw new InvalidParameterException(
                    "fb_app_id key have to start with \"fbappid-\" ");
        }
        if (fbAppId.length() == 0) {
            throw new InvalidParameterException("invalid fbappid in manifest");
        }
        return fbAppId;
    }
    
    public static String getMoreGamesUrl(SGSharedVars sharedVars, Activity currentActivity) {
    	// The content count is fixed at 1. The p and d segments below are also fixed, at 1 and 0.
    	int count = 1;
        
        StringBuilder url = new StringBuilder("http://mmp.example/");
        
        url.append("api")
                .append("/")
                .append("get")
                .append("/")
                .append("ctype")
                .append("/")
                .append(count)
                .append("/")
                .append("g")
                .append("/")
                .append(sharedVars.getSegaGameId())
                .append("/")
                .append("p")
                .append("/")
                .append(1)
                .append("/")
                .append("d")
                .append("/")
                .append("0")
                .append("/")
                .append("v")
                .append("/")
                .append(
                        String.valueOf(
                                currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2
                                        : 1))
                .append("/")
                .append("l")
                .append("/")
                .append(
                        currentActivity.getResources().getConfiguration().locale
                                .getLanguage());
        // The language comes from the Activity's resource configuration, which can differ from the
        // JVM default used by constructUrlPrefixForSegaIdDialogBox.
        return url.toString();
    }

}
