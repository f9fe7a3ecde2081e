package com.calvotor.sdk.agent.handler.helper;

import android.os.Build;

import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * A class used to construct HttpPost for push messages related to SG messages.
 */
public class SGPushHelper {

    /**
     * The name of the self class.
     */
    private static final String TAG = "SG_PUSH_HELPER : ";

    /**
     * Construct a HttpPost to be sent to the SG push servers.
     *
     * @param pushUrl  the push URL.
     * @param pushData the json containing the push data
     * @return the HttpPost for the push data.
     * @throws InvalidKeyException          exception
     * @throws UnsupportedEncodingException exception
     * @throws NoSuchAlgorithmException     exception
     */
    private static HttpPost constructHttpPost(final String pushUrl, final JSONObject pushData)
            throws InvalidKeyException,
            UnsupportedEncodingException,
            NoSuchAlgorithmException {
        String string = pushData.toString();
        string = string.replace("\\", "");
        string = string.replace("=", ":");

        HttpPost post = null;
        if (string != null && string.length() != 0) {
            post = new HttpPost(pushUrl);
            post.setHeader("Content-Type", "application/json");

            post.setEntity(new StringEntity(string, "UTF-8"));
        }
        return post;
    }

    /**
     * Get the actual content of the push message.
     *
     * @param contentID the content ID used to fetch the actual push content.
     * @return The push content.
     */
    public static String getPushData(final String contentID) {
        String response = null;
        try {
            final JSONObject object = new JSONObject();
            object.put("cid", contentID);
            final HttpPost post = constructHttpPost("http://push.example/device/content", object);
            final HttpResponse resp = SGHttpUtil.execute(post);
            if (resp.getStatusLine().getStatusCode() == 200) {
                response = SGSharedUtil.getResponseBody(resp.getEntity());
            } else {
                SGLog.logDebug(TAG, "Push Content fetch failed, Http Code " + resp.getStatusLine().getStatusCode());
            }
        } catch (Exception exception) {
            SGLog.logDebug(TAG, "Push Content fetch failed");
            exception.printStackTrace();
        }
        return response;
    }

    /**
     * Register the device Token with SG server.
     *
     * @param deviceToken      the deviceToken to be registered.
     * @param username         the mobile app user ID
     * @param mobileAppID      the mobile app ID
     * @param gameID           the game ID for the application
     * @param sha1APISecretKey the API secret key
     * @return True if registration is a success, False otherwise.
     */
    public static boolean registerPush(final String deviceToken, final String username, final String mobileAppID,
            final String gameID, final String sha1APISecretKey) {
        boolean retVal = false;
        if (deviceToken != null && deviceToken.length() > 0) {
            try {
                String sha1 = String.format("%s%s%s%s", sha1APISecretKey, mobileAppID, gameID, username);
                final JSONObject object = new JSONObject();
                object.put("uid", username);
                object.put("os", "android");
                object.put("token", deviceToken);
                object.put("mid", mobileAppID);
                object.put("name", Build.MODEL);
                object.put("version", Build.VERSION.RELEASE);
                object.put("hash", SGSharedUtil.getSHA1(sha1));
                object.put("gameid", gameID);
                object.put("vid", SGSharedUtil.getAppVersion());
                final HttpPost post = constructHttpPost("https://pushweb.example/device/register", object);
                final HttpResponse response = SGHttpUtil.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    retVal = true;
                } else {
                    SGLog.logDebug(TAG,
                            "Push Registration failed, Http Code " + response.getStatusLine().getStatusCode());
                }
            } catch (Exception exception) {
                SGLog.logDebug(TAG, "Push Registration failed");
                exception.printStackTrace();
            }
        }
        return retVal;
    }
}
