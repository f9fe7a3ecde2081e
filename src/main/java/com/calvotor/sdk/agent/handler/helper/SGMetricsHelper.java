package com.calvotor.sdk.agent.handler.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvotor.sdk.lib.util.Base64Coder;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * This is a class used to construct the HttpPost sent to the metrics server.
 */
public final class SGMetricsHelper {

    /**
     * Name of the class.
     */
    private static final String TAG = "SG_METRICS_HELPER : ";

    /**
     * Utility method to compress the given byte array. This is a private method.
     *
     * @param b the byte array
     * @return the compressed data
     */
    private static byte[] compressAsGZip(final byte[] b) {
        byte[] outputByte = null;
        if (b == null) {
            throw new IllegalArgumentException();
        } else {
            try {
                final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(byteOutputStream);
                gzos.write(b);
                gzos.close();
                outputByte = byteOutputStream.toByteArray();
                byteOutputStream.close();
            } catch (IOException e) {
                SGLog.logError(TAG, e.getMessage());
            }
        }
        return outputByte;
    }

    /**
     * Get a {@code HttpPost} to supply as an input to the SG metrics server.
     *
     * @param metricsData the metrics data to be posted
     * @return the SG metrics {@code HttpPost}
     */
    static public HttpPost constructHttpPost(final JSONObject metricsData, final SGSharedVars sharedVariables) {
        HttpPost post = null;
        String string = metricsData.toString();
        string = string.replace("\\", "");
        string = string.replace("=", ":");
        if (string != null && string.length() != 0) {
            // First the post URL
            post = new HttpPost("http://metrics.example/mtrs");
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            final String logString = new String(Base64Coder.encode(compressAsGZip(string.getBytes())));
            final String matId = sharedVariables.getKey("mat_id");
            final String sha1Content = matId + sharedVariables.getSegaGameId() + "1.0"
                    + "android" + logString.length() + sharedVariables.getSegaAPIKey();
            final String paramsHashString = matId + "||" + sharedVariables.getSegaGameId() + "||"
                    + "1.0" + "||" + "android" + "||" + logString.length();
            final String data = "l=" + URLEncoder.encode(logString) + "&h=" + SGSharedUtil.getSHA1(sha1Content) + "&p="
                    + encryptAsAES((String) sharedVariables.getBundle("com.calvotor.sdk.agent.metrics_passphrase"), paramsHashString);
            try {
                post.setEntity(new StringEntity(data));
            } catch (UnsupportedEncodingException e) {
                SGLog.logError(TAG, "Unsupported Encoding" + e.getMessage());
            }
        }

        return post;
    }

    /**
     * Encrypt the given string with the given key using AES encryption.
     *
     * @param key              the key used for encryption
     * @param paramsHashString the String to be encrypted
     * @return the encrypted string
     */
    static String encryptAsAES(final String key, final String paramsHashString) {
        byte[] encryptedStringBytes = null;
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(getMD5(key), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedStringBytes = cipher.doFinal(paramsHashString.getBytes());
        } catch (Exception e) {
            SGLog.logError(TAG, e.getMessage());
        }
        String encryptedString = null;
        if (encryptedStringBytes != null) {
            encryptedString = SGSharedUtil.convertToHex(encryptedStringBytes);
        }
        return encryptedString;
    }

    /**
     * Utility method to compute MD5 digest of a given string.
     *
     * @param key the given string
     * @return the MD5 digest
     */
    private static byte[] getMD5(final String key) {
        byte[] md5Bytes = null;
        try {
            byte[] input = key.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            md5Bytes = digest.digest(input);
        } catch (Exception err) {
            md5Bytes = null;
        }
        return md5Bytes;
    }

    /**
     * Utility method to get connection type of the device.
     *
     * @param context the application context
     * @return the user network type: 0 for wifi, 1 for mobile, -1 for none
     */
    public static byte getUserNetworkType(final Context context) {
        byte networkType = -1;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isAvailable() && info.isConnectedOrConnecting()) {
            networkType = 0;
        } else {
            final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnectedOrConnecting()) {
                networkType = 1;
            }
        }
        return networkType;
    }
}
