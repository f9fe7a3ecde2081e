package com.calvotor.sdk.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AndroidException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has shared methods required across all managers in the SDK for logging or validations.
 */
public class SGSharedUtil {

	/** String variable specifying the log TAG name. */
	private static final String	TAG				= "SG_SHARED_UTIL : ";

	/** Integer variable specifying the length of the variable. */
	private static final int	DATA_LENGTH		= 100;

	/** Integer variable specifying the length of the email field. */
	private static final int	EMAIL_LENGTH	= 254;

	/** String value specifying the application version. */
	private static String		appVersion		= "1.0";

	/**
	 * This method is used to convert a byte array into a zero-padded hexadecimal string.
	 * 
	 * @param md5Bytes
	 *            input byte array.
	 * @return hexadecimal string output.
	 */
	public static String byteArrayToHexString(final byte[] md5Bytes) {
		final StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// The 0xff mask turns the signed byte into 0..255. Values below 0x10 would give one
			// digit, so a leading "0" keeps two characters per byte. For example, 0x0A gives "0a"
			// and -1 gives "ff".
			if ((0xff & md5Bytes[i]) < 0x10) {
				hexValue.append("0");
			}
			hexValue.append(Long.toString(0xff & md5Bytes[i], 16));
		}
		return hexValue.toString();
	}

	/**
	 * Method to convert input byte string into hexadecimal form.
	 * 
	 * @param data
	 *            input byte array.
	 * @return hexadecimal string output.
	 */
	public static String convertToHex(final byte[] data) {
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The byte is promoted to a sign-extended int before the shift, so the 0x0F mask is
			// needed. For example, -1 >>> 4 is 0x0FFFFFFF, which masks to 15 and gives 'f'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// This runs exactly twice per byte (two_halfs 0, then 1): the high nibble first, then
			// the low nibble.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					// Nibbles 10..15 map to the lowercase letters 'a'..'f'.
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * This method is used to get Android id of the device.
	 * 
	 * @param context
	 *            Context value specifying the Activity context.
	 * @return Android id of the device.
	 */
	public static String getAndroidId(final Context context) {
		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * This method is used to get the app name.
	 * 
	 * @param context
	 *            Context value specifying the Activity context.
	 * @return String variable specifying the app name.
	 */
	public static String getAppName(final Context context) {
		final PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// If the package lookup fails, the label falls back to "(unknown)".
		return (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "(unknown)");
	}

	/**
	 * This method is used to get the application version.
	 * 
	 * @return Application version set by user.
	 */
	public static String getAppVersion() {
		return appVersion;
	}

	/**
	 * This method is used to get the charset used in the HttpEntity.
	 * 
	 * @param entity
	 *            HttpEntity from which the charset needs to be fetched.
	 * @return charset from HTTP header.
	 * @throws ParseException
	 *             Error occurred while parsing the content.
	 */
	private static String getContentCharSet(final HttpEntity entity) throws ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		if (entity.getContentType() != null) {
			// Only the first element of the Content-Type header is read. The result is null when
			// there is no header, no element, or no charset parameter.
			final HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				final NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * This method is used to return the HMACSHA1 for a given set of data & key.
	 * 
	 * @param data
	 *            for which the HMACSHA1 is to be calculated.
	 * @param key
	 *            which is used for HMACSHA1 calculation.
	 * @return String containing HMACSHA1 Hexadecimal form.
	 * @throws UnsupportedEncodingException
	 *             UTF-8 is not supported.
	 * @throws NoSuchAlgorithmException
	 *             HMACShA1 is not supported.
	 * @throws InvalidKeyException
	 *             Provided key is invalid while getting instance of HMAC security object.
	 */
	public static String getHMACSHA1(final String data, final String key) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException {

		// Key and data are both encoded as UTF-8. The 20-byte HMAC becomes 40 lowercase hex
		// characters.
		final SecretKeySpec sks = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(sks);
		return byteArrayToHexString(mac.doFinal(data.getBytes("UTF-8")));
	}

	/**
	 * This method is used to return the MD5 of the string passed as the parameter. It returns null if there is an error
	 * while calculating MD5.
	 * 
	 * @param str
	 *            The string from which MD5 should be calculated.
	 * @return MD5 Hexadecimal string or null.
	 */
	public static String getMD5(final String str) {
		// Null or empty input throws instead of returning null. The null return only follows a
		// caught exception.
		if ((str == null) || str.length() == 0) {
			throw new IllegalArgumentException();
		}
		byte[] byteArr = null;
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// ISO-8859-1 encodes every char as one byte, so str.length() equals the encoded byte
			// count.
			messageDigest.update(str.getBytes("ISO-8859-1"), 0, str.length());
			// An MD5 digest is 16 bytes, so the hex result is 32 characters.
			byteArr = messageDigest.digest();
		} catch (final NoSuchAlgorithmException nsaEx) {
			SGLog.logError(TAG, nsaEx.getMessage());
		} catch (final UnsupportedEncodingException usEx) {
			SGLog.logError(TAG, usEx.getMessage());
		} catch (final Exception e) {
			SGLog.logError(TAG, e.getMessage());
		}
		return (byteArr != null ? convertToHex(byteArr) : null);
	}

	/**
	 * This method is used to get the content from the HttpEntity.
	 * 
	 * @param entity
	 *            HttpEntity from which response body needs to be retrieved.
	 * @return response as String.
	 * @throws IOException
	 *             Error occurred while processing the input stream or response.
	 * @throws ParseException
	 *             Error occurred while parsing the content.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		final InputStream instream = entity.getContent();
		// A null content stream yields "" without reading anything.
		if (instream == null) {
			return "";
		}
		// Unknown length is reported as -1 and passes this check. Only a declared length above
		// Integer.MAX_VALUE is rejected.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharSet(entity);
		// ISO-8859-1 is used when the header names no charset.
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		final Reader reader = new InputStreamReader(instream, charset);
		final StringBuilder buffer = new StringBuilder();
		try {
			final char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// The reader is closed even if a read throws. consumeContent below is reached only
			// after a full, successful read.
			reader.close();
		}
		entity.consumeContent();
		return buffer.toString();
	}

	/**
	 * This method is used to return the SHA1 of the string passed as the parameter. It returns null if there is an
	 * error while calculating SHA1.
	 * 
	 * @param str
	 *            The string from which SHA1 should be calculated.
	 * @return SHA1 Hexadecimal string or null.
	 */
	public static String getSHA1(final String str) {
		if ((str == null) || str.length() == 0) {
			throw new IllegalArgumentException();
		}
		byte[] byteArr = null;
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			// Same one-byte-per-char encoding as getMD5, so str.length() covers every encoded
			// byte.
			messageDigest.update(str.getBytes("ISO-8859-1"), 0, str.length());
			// A SHA-1 digest is 20 bytes, so the hex result is 40 characters.
			byteArr = messageDigest.digest();
		} catch (final NoSuchAlgorithmException nsaEx) {
			SGLog.logError(TAG, nsaEx.getMessage());
		} catch (final UnsupportedEncodingException usEx) {
			SGLog.logError(TAG, usEx.getMessage());
		} catch (final Exception e) {
			SGLog.logError(TAG, e.getMessage());
		}
		return (byteArr != null ? convertToHex(byteArr) : null);
	}

	/**
	 * This method is used to determine if the device is connected to the Internet or not.
	 * 
	 * @param context
	 *            Context value specifying the Activity context.
	 * @return true if the device is online and false otherwise.
	 */
	public static boolean isOnline(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Both an active network and a connected state are required. A missing connectivity
			// service also gives false.
			if ((netInfo != null) && netInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is used by developers to set the application version.
	 * 
	 * @param version
	 *            String value specifying the game version.
	 */
	public static void setAppVersion(final String version) {
		// The version is static and shared by all callers. It stays "1.0" until this is called.
		appVersion = version;
	}

	/**
	 * This method is used to validate the activity object passed.
	 * 
	 * @param activity
	 *            Activity that needs to be validated.
	 */
	public static void validateActivity(final Activity activity) {
		if (null == activity) {
			throw new NullPointerException("Activity cannot be null");
		}
		if (!(activity instanceof Activity)) {
			throw new IllegalArgumentException("Activity should be an instance of Activity");
		}
	}

	/**
	 * This method is used to validate the Application bundle. It validates the fb_app_id meta tag, which is to be set
	 * in the Android Manifest file.
	 * 
	 * @param bundle
	 *            bundle that needs to be validated.
	 * @throws PackageManager.NameNotFoundException
	 *             fb_app_id key is not found in the manifest file.
	 */
	public static void validateBundle(final Bundle bundle) throws PackageManager.NameNotFoundException {

		// The exception type tells the cases apart: NullPointerException for a missing bundle,
		// NameNotFoundException for a missing key, InvalidParameterException for a null or empty
		// value.
		if (null == bundle) {
			throw new NullPointerException("No meta tag for sega_api_key,sega_game_id in Android Manifest File");
		}
		if (!bundle.containsKey("com.calvotor.sdk.agent.fb_id")) {
			throw new PackageManager.NameNotFoundException("Meta Tag for key:fb_app_id is not present in Android manifest file.");
		}

		if (null == bundle.get("com.calvotor.sdk.agent.fb_id") || bundle.get("com.calvotor.sdk.agent.fb_id").toString().length() == 0) {
			throw new InvalidParameterException("Invalid fb_app_id key in manifest");
		}

	}

	/**
	 * This method is used to validate the context object passed. The context object can be of type activity or service.
	 * 
	 * @param context
	 *            Context value specifying the Activity context.
	 */
	public static void validateContext(final Context context) {
		if (null == context) {
			throw new NullPointerException("Context cannot be null");
		}
		// Only Activity or Service contexts pass. Any other Context subtype throws.
		if (!((context instanceof Activity) || (context instanceof Service))) {
			throw new IllegalArgumentException("Context should be an activity context or service context");
		}
	}

	/**
	 * This method is used to validate if the emailID passed is a valid string. It throws exceptions for various failed
	 * conditions on email ID validations.
	 * 
	 * @param email
	 *            String value specifying the email ID.
	 */
	public static void validateEmailID(final String email) {
		if (null == email) {
			throw new NullPointerException("email cannot be null");
		}
		// Whitespace-only addresses are rejected as empty.
		if (email.length() == 0 || email.trim().length() == 0) {
			throw new IllegalArgumentException("email cannot be empty");
		}
		if (email.length() > EMAIL_LENGTH) {
			throw new IllegalArgumentException("Email ID exceeds permissible limit of " + EMAIL_LENGTH);
		}
		final int atindex = email.lastIndexOf("@");
		if (atindex == -1) {
			throw new IllegalArgumentException("Invalid Email ID. Does not contain @ sign");
		}
		final String domain = email.substring(atindex + 1);
		if (!domain.contains(".")) {
			throw new IllegalArgumentException("Invalid Email ID. Domain name format invalid");
		}
	}

	/**
	 * Method to validate the leader board event score values before submission. This method throws AndroidException if
	 * the leader board score submitted is incorrect.
	 * 
	 * @param leaderBoardEventName
	 *            leader board event name
	 * @param leaderBoardEventValue
	 *            leader board event value
	 * @param sharedVar
	 *            SGSharedVars shared preference of the application.
	 */
	public static void validateScore(final String leaderBoardEventName, final long leaderBoardEventValue,
			final SGSharedVars sharedVar) throws AndroidException {
		// The score must be positive and strictly above the stored value for this event name; an
		// equal score is rejected.
		if (leaderBoardEventValue <= 0) {
			throw new AndroidException("Invalid score. Value should be greater than zero");
		}
		final long value = sharedVar.getLongKey("sg_lb_event_" + leaderBoardEventName);
		if (value >= leaderBoardEventValue) {
			throw new AndroidException("Invalid score. Value should be higher than previous score for the same event");
		}
		// Passing validation also records the new value. Calling again with the same value
		// therefore throws.
		sharedVar.storeLongValue("sg_lb_event_" + leaderBoardEventName, leaderBoardEventValue);
	}

	/**
	 * Method to validate the SEGA ID credentials parameters for syncing and sign in with details.
	 * 
	 * @param email
	 *            String specifying the email ID.
	 * @param password
	 *            String specifying the password.
	 * 
	 */
	public static void validateSegaIDParams(final String email, final String password) {
		validateEmailID(email);
		if (null == password) {
			throw new NullPointerException("Password cannot be null");
		}
		if ((password.length() == 0) || (password.trim().length() == 0)) {
			throw new IllegalArgumentException("Password cannot be empty");
		}
	}

	/**
	 * Method to validate the device user info before registration.
	 * 
	 * @param userDetails
	 *            JSONObject specifying the device user information.
	 * 
	 */
	public static void validateSegaRegistrationParams(final JSONObject userDetails) {
		// An empty object is rejected the same way as null.
		if ((userDetails == null) || (userDetails.length() == 0)) {
			throw new NullPointerException("User Info cannot be null OR empty");
		}
		// optString returns "" for missing keys. Absent name, avatar or topic list skip their
		// checks, while an absent email or password fails in validateSegaIDParams.
		String name = userDetails.optString("un");
		final String avatarName = userDetails.optString("an");
		final String email = userDetails.optString("email");
		final String password = userDetails.optString("pd");
		final String dob = userDetails.optString("dob");
		final String subTopicList = userDetails.optString("subTopicList");
		validateSegaIDParams(email, password);
		if (dob.length() == 0) {
			throw new IllegalArgumentException("DOB cannot be empty");
		}

		// MM/DD/YYYY with optional leading zeros. "1/5/1990" and "01/05/1990" match; "13/01/1990"
		// does not.
		final String dateRegex = "^((0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/\\d\\d\\d\\d)$";
		if (dob.length() > 0 && !dob.matches(dateRegex)) {
			throw new IllegalArgumentException("Invalid date. Enter date in MM/DD/YYYY format");
		}

		// Non-empty names must contain a non-space character. They are cut to DATA_LENGTH and
		// written back into the caller's userDetails; for example, 150 characters keep the first
		// 100.
		if (name.length() > 0) {
			if (name.trim().length() == 0) {
				throw new IllegalArgumentException("real name cannot be empty");
			} else {
				try {
					name = (name.length() > DATA_LENGTH ? name.substring(0, DATA_LENGTH) : name);
					userDetails.put("un", name);
				} catch (final JSONException e) {

				}
			}
		}

		// Same rule as the name: whitespace-only throws, and longer values are cut to the first
		// 100 characters in userDetails.
		if (avatarName.length() > 0) {
			if (avatarName.trim().length() == 0) {
				throw new IllegalArgumentException("avatar name cannot be empty");
			} else {
				try {
					final String aname = (avatarName.length() > DATA_LENGTH ? avatarName.substring(0, DATA_LENGTH)
							: avatarName);
					userDetails.put("an", aname);
				} catch (final JSONException e) {

				}
			}
		}

		// The topic list is only checked for being whitespace-only. It is never truncated.
		if (subTopicList.length() > 0) {
			if (subTopicList.trim().length() == 0) {
				throw new IllegalArgumentException("Sub topic list cannot be empty");
			}
		}
	}

}
