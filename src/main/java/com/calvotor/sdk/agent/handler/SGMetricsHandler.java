/*
 * Records game events and caught errors into a shared SGMetricsData buffer and uploads them in the
 * background after a session ends. startSession and endSession track started contexts in a weak
 * map. The first start opens a session; when the last context ends, the stop time is stamped and a
 * delayed upload is posted on the shared handler. A start within mSessionContinueTime of that stop
 * cancels the pending upload and continues the old session, while a later start resets the time
 * base. Each entry carries "d", milliseconds since the session start, and "e"; a failed upload
 * puts its entries back into the buffer.
 */
package com.calvotor.sdk.agent.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.helper.SGMetricsHelper;
import com.calvotor.sdk.agent.listener.SGEventListener;
import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGMetricsHandler implements SGEventListener{
	/**
	 * Default gap of 10 000 ms. A restart within this time of the last stop continues the session,
	 * and the upload is scheduled 500 ms short of the gap, here 9 500 ms after it is posted.
	 */
	private long mSessionContinueTime = 10*1000L;
	private static final String TAG = "SG_METRICS_HANDLER : ";
	private SGMetricsData metricsData = null;
	private SGSharedVars sharedVars = null;
	/**
	 * Weak keys let a context that never calls endSession drop out once it is garbage collected;
	 * the emptiness of this map decides when a session ends.
	 */
	private Map<Context, Boolean> ctxMap = new WeakHashMap<Context, Boolean>();
	private Boolean isSessionStarted = false;

	private long mSessionStartTime = 0L;
	private long mStopTime = 0L;
	/**
	 * Base time for the "d" values. It is set to the session start only when a new session begins,
	 * so a continued session keeps counting from its first start.
	 */
	private long logtime = 0L;

	/**
	 * endSession runs this on a plain thread. It only schedules pendingrun on the shared handler,
	 * so the upload runs on that handler's looper; with a null handler nothing is sent and the
	 * events stay buffered.
	 */
	private Runnable runnableToSendDataInBackground = new Runnable() {
		@Override
		public void run() {
			if (sharedVars.getHandler() != null) {
				sharedVars.getHandler().postDelayed(pendingrun,
						mSessionContinueTime - 500L);
			}
		};
	};

	/**
	 * Builds the payload with the stored fb_id and mat_id keys, and posts it only when buffered
	 * events exist; startSession removes this callback when a session is resumed in time.
	 */
	private Runnable pendingrun = new Runnable() {
		@Override
		public void run() {
			if (metricsData.areEventLogsAvailable()) {
				String fbId = sharedVars.getKey("fb_id");
				String matId = sharedVars.getKey("mat_id");
				JSONObject eventLogs = metricsData.formatEventLogsAsJsonObject(fbId, matId);
				postEventData(eventLogs);
			}
		}
	};

	/**
	 * The network type is read once here and is not refreshed anywhere else in this class.
	 */
	public SGMetricsHandler(Context context, SGMetricsData metricsData,
			SGSharedVars sharedVars) {
		this.metricsData = metricsData;
		this.sharedVars = sharedVars;
		mStopTime = 0L;
		this.metricsData.setNetwork(SGMetricsHelper
				.getUserNetworkType(context));
	}

	/**
	 * Error entries put the first argument under "e" and the other two under "msg" and "exp"; on a
	 * JSONException a partly filled object is returned.
	 */
	private JSONObject formatErrorDataAsJsonObject(String exception,
			String message, String caught) {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("d", getElapsedTimeAsString());
			obj.put("e", exception);
			obj.put("msg", message);
			obj.put("exp", caught);
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}
		return obj;
	}

	/**
	 * Returns null for a null or empty name, and that null is still handed to
	 * addEventObjectToList; unlike the string overload, this one accepts whitespace-only names.
	 */
	private JSONObject formatEventDataAsJsonObject(String eventName,
			JSONObject param) {
		JSONObject finalEventLog = null;
		try {
			if (eventName == null || eventName.length() == 0) {
				SGLog.logError(TAG, "Event is null");
				return finalEventLog;
			}
			finalEventLog = new JSONObject();
			finalEventLog.put("d", getElapsedTimeAsString());
			finalEventLog.put("e", eventName);

			if (param != null) {
				finalEventLog.put("p", param);
			}

		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		} catch (Throwable e) {
			SGLog.logError(TAG, "Failed to log event:" + eventName);
		}

		return finalEventLog;
	}

	/**
	 * Rejects a null, empty or blank event or value by returning null; the value is stored as a
	 * plain string under "p".
	 */
	private JSONObject formatEventDataAsJsonObject(String event,
			String paramValue) {
		JSONObject object = null;
		try {
			if (event == null || event.length() == 0 ||event.trim().length() == 0
			 || paramValue == null || paramValue.length() == 0 || paramValue.trim().length() == 0) {
				SGLog.logError(TAG, "Event/Value is null");
				return object;
			}
			object = new JSONObject();
			object.put("d", getElapsedTimeAsString());
			object.put("e", event);
			object.put("p", paramValue);

		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}catch (Throwable e) {
			SGLog.logError(TAG, "Failed to log event/Value:" + event +","+paramValue);
		}
		return object;
	}

	/**
	 * Milliseconds since logtime, as a decimal string: with logtime 5 000 and elapsedRealtime 12
	 * 340 the result is "7340". Until a new session starts, logtime is 0, so the value is the time
	 * since boot.
	 */
	private String getElapsedTimeAsString() {
		return (SystemClock.elapsedRealtime() - logtime) + "";
	}

	/**
	 * Must run after setSessionTimeAndCheckIfSessionElapsed, which sets mSessionStartTime. If the
	 * version lookup fails, the error is only logged and setAppVersion is skipped.
	 */
	private void initDataOnSession(Context context) {
		logtime = mSessionStartTime;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			metricsData.setAppVersion(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			SGLog.logError(TAG, "Unable to set App Version:" + e);
		}
	}

	/**
	 * The "l" array is captured before sending so that, on a null response or any status other
	 * than 200, its entries can be added back to the buffer; entries that cannot be read as
	 * objects are skipped. A null request means nothing is sent.
	 */
	private void postEventData(JSONObject eventLogs) {
		final JSONArray eventLogArray = (JSONArray) eventLogs
				.opt("l");
		HttpPost httpRequest = SGMetricsHelper
				.constructHttpPost(eventLogs, sharedVars);
		if (httpRequest != null) {
			new AsyncTask<HttpRequestBase, Void, HttpResponse>() {
				@Override
				protected HttpResponse doInBackground(HttpRequestBase... params) {
					HttpResponse response = null;
					try {
						// Any exception is swallowed and becomes a null response, which takes the
						// restore path in onPostExecute.
						response = SGHttpUtil.execute(params[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return response;
				}

				@Override
				protected void onPostExecute(HttpResponse response) {
					super.onPostExecute(response);
					String log = "Log events failed";
					if (response != null) {
						log = "Log Events Complete; HttpStatusCode"
								+ response.getStatusLine().getStatusCode();
					}
					SGLog.logInfo(TAG, log);
					if (response == null
							|| (response.getStatusLine().getStatusCode() != 200)) {//insert back
						if (eventLogArray != null) {
							SGLog.logInfo(TAG, "Restoring event logs");
							for (int i = 0; i < eventLogArray.length(); i++) {
								try {
									metricsData
											.addEventObjectToList(eventLogArray
													.getJSONObject(i));
								} catch (JSONException je) {
									continue;
								}
							}
						}
					}
					// After every attempt, whether it succeeded or not, an empty mat_id triggers
					// another ID fetch using fb_id and the stored UUID.
					if(sharedVars.getKey("mat_id").length() == 0){
						SGLog.logInfo(TAG, "Re-fetching metrics ID");
						SGIdentityHelper.getAndStoreMetricsId(sharedVars.getKey("fb_id"), null, null ,metricsData.getUuid(), sharedVars);
					}
				}
			}.execute(httpRequest);
		}
	}

	/**
	 * Stamps the start time and compares it with the last stop. With a stop at 20 000, a start at
	 * 28 000 gives 8 000, not over 10 000, so the session continues; a start at 31 000 gives 11
	 * 000 and a new one begins. With mStopTime still 0, the first start is new once uptime exceeds
	 * the gap.
	 */
	private boolean setSessionTimeAndCheckIfSessionElapsed() {
		mSessionStartTime = SystemClock.elapsedRealtime();
		return ((mSessionStartTime - mStopTime) > mSessionContinueTime);
	}

	/**
	 * This method is to be called inside onStop of Activity to end the game
	 * session.
	 * 
	 * @param context
	 *            activity or service context
	 */
	public void endSession(Context context) {
		SGSharedUtil.validateContext(context);
		if (metricsData == null) {
			throw new IllegalStateException("SDK not yet initialized");
		}

		// Removing a context that was never started only warns; the end check below still runs.
		if (null == ctxMap.remove(context)) {
			SGLog.logWarn(TAG,
					"onEndSession called without context from corresponding onStartSession");
		}
		// A session ends only when every started context has ended; the upload is scheduled from a
		// new thread.
		if(isSessionStarted && ctxMap.isEmpty()){
			SGLog.logInfo(TAG,"ending session");
			mStopTime =  SystemClock.elapsedRealtime();
			new Thread(runnableToSendDataInBackground).start();
			isSessionStarted = false;
		}
	}
	
	/**
	 * Logs caught exception data given as strings.
	 *  
	 * @param caught
	 * @param message
	 * @param exception
	 */
	public void logCaught(String caught, String message, String exception) {
		if (message == null || exception == null) {
			SGLog.logError(TAG, "Invalid exceptiond data");
			return;
		}
		metricsData.addEventObjectToList(formatErrorDataAsJsonObject(caught,
				message, exception));
	}

	/**
	 * Logs a caught throwable with the class and line of its top stack frame.
	 */
	public void logCaught(String caught, Throwable t) {
		// A null throwable is logged and dropped.
		if (t == null) {
			SGLog.logError(TAG, "Exception cannot be null");
		} else {
			String message = "";
			StackTraceElement[] array = t.getStackTrace();
			// The message comes from the top stack frame only, for example "Foo at Line :  42"; it
			// stays empty when there is no stack trace.
			if (array != null && array.length != 0) {
				StackTraceElement stackTraceElement = array[0];
				message = stackTraceElement.getClassName() + " at Line :  "
						+ stackTraceElement.getLineNumber();
			}
			metricsData.addEventObjectToList(formatErrorDataAsJsonObject(caught,
					message, t.getClass().getCanonicalName()));
		}
	}
	
	/**
	 * Track game event.E.g. event attack.
	 * 
	 * @param eventName
	 *            event to track
	 * 
	 */
	public void logEvent(String eventName) {
		// The cast selects the JSONObject overload, so the event is stored without "p".
		metricsData.addEventObjectToList(formatEventDataAsJsonObject(eventName,(JSONObject)null));
	}
	
	/**
	 * Track game event. E.g. event attack.paramValue pvp
	 * 
	 * @param event
	 *            event to track
	 * @param paramValue
	 *            value associated with event.
	 */
	public void logEvent(String event, String paramValue) {
		metricsData.addEventObjectToList(formatEventDataAsJsonObject(event,paramValue));
	}
	
	/**
	 * Track game event with parameters.
	 * 
	 * @param eventName
	 *            event to track
	 * @param key
	 *            should be key type of param :Like pvp,ARPG etc.
	 * @param params
	 *            array associated with event.
	 */
	public void logEvent(String eventName, String key, String[] params) {
		// The key must be non-blank and the array non-empty. The values are stored under the key
		// as a JSON array, so key "mode" with params {"pvp"} becomes {"mode":["pvp"]}.
		if (key == null || (key.length() == 0) || key.trim().length() == 0) {
			SGLog.logError(TAG, "Key is null OR empty");
			return;
		}
		if (params == null || params.length == 0) {
			SGLog.logError(TAG, "Arrary is null OR empty");
			return;
		}
		JSONObject paramObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			for (String param : params) {
				jsonArray.put(param);
			}
			paramObj.put(key, jsonArray);
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}
		metricsData.addEventObjectToList(formatEventDataAsJsonObject(eventName, paramObj));
	}
	
	/**
	 * Track game event with parameters
	 * 
	 * @param eventName
	 *            event to track
	 * @param paramsMap
	 *            key-value pairs associated with event.
	 */
	@Override
	public void logEvent(String eventName, Map<String, String> paramsMap) {
		if ((paramsMap == null) || (paramsMap.size() == 0)) {
			SGLog.logError(TAG, "Param Map is null OR empty");
			return;
		}
		// Copies the map into a JSONObject whose values are the map's strings, used as the "p"
		// field.
		JSONObject paramObj = new JSONObject(paramsMap);
		metricsData.addEventObjectToList(formatEventDataAsJsonObject(eventName,
				paramObj));
	}

	/**
	 * Track game event with parameters
	 * 
	 * @param event
	 *            event to track
	 * @param keys
	 *            parameter keys associated with event.
	 * @param param
	 *            parameter values, matching keys by index.
	 */
	public void logEvent(String event, String[] keys, String[] param) {
		// validate
		if (keys == null) {
			SGLog.logError(TAG, "Invalid map of events keys and values");
			return;
		}

		if (param == null) {
			SGLog.logError(TAG, "Invalid map of events keys and values");
			return;
		}

		if (keys.length != param.length) {
			SGLog.logError(TAG, "Invalid map of events keys and values");
			return;
		}

		// The length check above has already made both lengths equal, so this rejects only empty
		// arrays.
		if (keys.length == 0 || param.length == 0) {
			SGLog.logError(TAG, "Invalid map of events keys and values");
			return;
		}

		JSONObject jobj = new JSONObject();

		try {
			// Pairs keys and values by index, and a repeated key keeps its last value. A
			// JSONException stops the loop and drops the whole event without logging.
			for (int i = 0; i < keys.length; i++) {
				jobj.put(keys[i], param[i]);
			}
			metricsData.addEventObjectToList(formatEventDataAsJsonObject(event,
					jobj));
		} catch (JSONException e) {
		}
	}

	/**
	 * @param continueTime
	 *            time for which we need to wait for starting a new session
	 */
	public void setmSessionContinueTime(long continueTime) {
		// Accepts only gaps above 3 000 ms, which also keeps the 500 ms upload lead positive.
		if(continueTime <= 3000L){
			throw new IllegalArgumentException("session interval must be greater than 3 sec");
		}
		this.mSessionContinueTime = continueTime;
	}

	/**
	 * This method is to be called inside onStart of activity so start the
	 * session. Time between consecutive calls of onStart and onStop is
	 * determined whether it is new session or part of earlier session.
	 * 
	 * @param context
	 *            activity or service context
	 */
	public void startSession(Context context) {
		SGSharedUtil.validateContext(context);
		if (metricsData == null) {
			throw new IllegalStateException("SDK not yet initialized");
		}

		// A non-null previous value means this context was already started. That only causes a
		// warning, and a single endSession call removes it.
		Boolean c = ctxMap.put(context, Boolean.TRUE);
		if (null != c) {
			SGLog.logWarn(TAG,
					"init session called with duplicate, use a activity or service context instead of using app context");
		}

		// Only the first start of a session decides between new and continued; later starts just
		// add their context.
		if (!isSessionStarted) {
			SGLog.logInfo(TAG,"initializing  session ");
			if (setSessionTimeAndCheckIfSessionElapsed()) {
				SGLog.logDebug(TAG,"intializing new session ");
				initDataOnSession(context);
			} else {
				if (sharedVars.getHandler() != null) {
					// Cancels the upload scheduled by the last endSession, so the buffered events
					// join the continued session; this step is skipped when the handler is null.
					sharedVars.getHandler().removeCallbacks(pendingrun);
					SGLog.logDebug(TAG,"continuing previous session");
				}
			}
			isSessionStarted = true;
		}
	}
}
