package com.calvotor.sdk.agent.handler;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.calvotor.sdk.util.SGLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffers metric events as JSON, capped by the total string length of the events, and builds the
 * upload payload from them.
 */
public class SGMetricsData {

    private static final String TAG = "SGMetricsData : ";

    private String appVersion = "0.0";

    private String deviceName = null;

    private ArrayList<JSONObject> jsonObjectList = null;

    /**
     * Sent as-is in the payload, so -1 goes out until setNetwork is called.
     */
    private byte network = -1;

    private int mCurrentMemSize = 0;

    private int publisherKey = -1;

    private String uuid = null;

    public SGMetricsData(Context context) {
        // The device's ANDROID_ID is used as the uid in every payload and metrics id request.
        this.uuid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.deviceName = Build.MODEL;

        this.mCurrentMemSize = 0;
        jsonObjectList = new ArrayList<JSONObject>();
    }

    private static JSONObject prepareUserInfo() {
        JSONObject userInfo = null;
        try {
            userInfo = new JSONObject();

            if (userInfo.length() > 0) {
                return userInfo;
            }
            userInfo = null;
        }
        catch (Exception e) {
            SGLog.logError(TAG, e.getMessage());
        }
        return userInfo;
    }

    public boolean areEventLogsAvailable() {
        return jsonObjectList.size() > 0;
    }

    /**
     * Clear all the events logged in the buffer.
     */
    public synchronized void clearEventLogs() {
        if (jsonObjectList != null) {
            jsonObjectList.clear();
        }
        mCurrentMemSize = 0;
    }

    /**
     * Clear events from start to given end position or clear all the existing
     * metric logs
     * 
     * @param end
     * @param sizeToBeCleared
     */
    public synchronized void clearEventLogs(int end, int sizeToBeCleared) {
        // end is clamped to the list size. For example, with 5 events and end 8, all 5 are
        // removed. A negative end throws in subList, and the catch clears the whole buffer
        // instead.
        int size = (end >= jsonObjectList.size()) ? jsonObjectList.size() : end;
        try {
            if (jsonObjectList != null) {
                jsonObjectList.subList(0, size).clear();
            }
            // The size counter never goes below 0, even if sizeToBeCleared exceeds what was
            // counted.
            mCurrentMemSize -= sizeToBeCleared;
            if (mCurrentMemSize < 0) {
                mCurrentMemSize = 0;
            }
        }
        catch (Exception e) {
            SGLog.logDebug(TAG, "Failed to clear metrics logs");
            clearEventLogs();
        }
    }

    /**
     * Creating the metric event log as a JSON object and clearing the logged
     * events.
     * 
     * @param fbId
     *        : The "fb" string value which will be included in the event log
     *        data.
     * @param matId
     *        : The "mid" string value which will be included in the event log
     *        data.
     * @return JSONObject : The event log data.
     */
    public synchronized JSONObject formatEventLogsAsJsonObject(String fbId, String matId) {
        // If anything throws before clearEventLogs, the buffered events are kept and an empty
        // object is returned.
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsonEventArr = new JSONArray();
            for (JSONObject json : jsonObjectList) {
                jsonEventArr.put(json);
            }
            JSONObject extraDataJson = new JSONObject();
            extraDataJson.put("fb", fbId);
            LinkedHashMap<String, Object> objectMap = new LinkedHashMap<String, Object>();
            objectMap.put("t", Long.valueOf(System.currentTimeMillis()));
            objectMap.put("uid", uuid);
            objectMap.put("l", jsonEventArr);
            objectMap.put("mid", matId);
            objectMap.put("av", appVersion);
            // ISO 639-2 three-letter code, for example "eng" for English.
            objectMap.put("lang", Locale.getDefault()
                    .getISO3Language());
            objectMap.put("dv", deviceName);
            objectMap.put("network", network);
            int publisher = publisherKey;
            // -1 means no key was set, since setPublisherKey rejects negatives, and then publisher
            // 1 is sent.
            if (publisherKey == -1) {
                publisher = 1;
            }
            objectMap.put("publisher", publisher);
            objectMap.put("osv", Build.VERSION.RELEASE);
            objectMap.put("sdkv", "2.1.7");
            objectMap.put("ex", extraDataJson);
            JSONObject userInfo = prepareUserInfo();
            // usrInfo is sent only when prepareUserInfo returns a non-empty object.
            if (userInfo != null) {
                objectMap.put("usrInfo", userInfo);
            }
            // Building the payload empties the buffer, so each event is sent at most once.
            clearEventLogs();
            jsonObj = new JSONObject(objectMap);
        }
        catch (Exception e) {
            SGLog.logError(TAG, e.getMessage());
        }

        return jsonObj;
    }

    /**
     * Returns the number of event logs generated.
     * 
     * @return int : the number of event logs.
     */
    public int getNumEventLogs() {
        return jsonObjectList.size();
    }

    public String getUuid() {
        return uuid;
    }

    public int getmCurrentMemSize() {
        return this.mCurrentMemSize;
    }

    /**
     * This method updates the metrics object with value passed by user
     * 
     * @param appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setNetwork(byte network) {
        this.network = network;
    }

    /**
     * This method updates the metrics object with value passed by user
     * 
     * @param publisherKey
     * @throws IllegalArgumentException if publisher is negative
     */
    public void setPublisherKey(int publisherKey) {
        // Keeps -1 reserved as the "not set" value used by formatEventLogsAsJsonObject.
        if(publisherKey<0){
            throw new IllegalArgumentException("invalid publisher id, please refer specs");
        }
        this.publisherKey = publisherKey;
    }

    public void setmCurrentMemSize(int mCurrentMemSize) {
        this.mCurrentMemSize = mCurrentMemSize;
    }

    public synchronized void addEventObjectToList(JSONObject obj) {
        if (obj == null) {
            SGLog.logWarn(TAG, "Empty json object");
            return;
        }
        // Size is counted in characters of the serialized event. For example, at 40900 a
        // 100-character event makes 41000 and is dropped, while a 60-character event exactly
        // reaches 40960 and is kept.
        int eventObjectSize = obj.toString().length();
        // events are kept only while the buffer stays within 40960 characters
        if ((this.mCurrentMemSize + eventObjectSize) > 40960) {
            SGLog.logWarn(TAG, "Maximum event Logged. No more memory to Log");
            return;
        }
        this.jsonObjectList.add(obj);
        this.mCurrentMemSize += eventObjectSize;
        Log.i(TAG, "Current mem Size" +mCurrentMemSize);

    }

}
