/*
 * Handles push registration callbacks, incoming push messages and explicit register requests on an
 * IntentService worker thread. Callers start it through runIntentInService, which takes a shared
 * partial wake lock. onHandleIntent picks a handler from the intent action and releases one hold
 * on that lock when done. Incoming messages become system notifications, and rich ones, whose type
 * is not 1, are also added to the "sg_push_pmsgs" inbox that SGActivity reads. Registration state,
 * the notification id counter and the sound and vibration options are kept in the shared
 * "com.calvotor.anlytics" preferences.
 */
package com.calvotor.sdk.agent.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.otherlevels.android.library.OlAndroidLibrary;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.SGPushHandler;
import com.calvotor.sdk.agent.handler.helper.SGPushHelper;
import com.calvotor.sdk.agent.listener.SGPushListener;
import com.calvotor.sdk.util.SGJsonComparator;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGPushService extends IntentService {

	/**
	 * One wake lock is shared by all starts. runIntentInService acquires it once per start and
	 * onHandleIntent releases it once per handled intent, so the lock's default reference counting
	 * keeps the device awake until every queued intent has finished.
	 */
	private static PowerManager.WakeLock sWakeLock;

	private static final Object LOCK = SGPushService.class;

	private static final String TAG = "SG_PUSH_SERVICE : ";
	
	private static final int INBOX_LIMIT = 50;

	/**
	 * Static, so a listener set through setListener applies to every service instance. Its
	 * callbacks run on the service's worker thread.
	 */
	private static SGPushListener listener;

	private SharedPreferences pref = null;
	private Editor editor = null;

	public SGPushService() {
		super("SG Push service");

	}

	// Kills the process when the APK signature does not match the expected one
	private void verifySignature() {
		try {
			if (1961694519 != getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
					.hashCode()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				@SuppressWarnings("unused")
				int isSignatureInvalid = 1 / 0;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private void doRegister() {
		String registrationId = pref.getString("sg_push_regId", "");
		String deviceId = SGSharedUtil.getAndroidId(getApplicationContext());
		String matId = pref.getString("mat_id", "");
		String gameId = pref.getString("sg_gameid", "");
		String gameKey = pref.getString("sg_gamekey", "");
		// Registration uses the stored push registration id together with device, mat, game id and
		// game key values. Only success sets "sg_push_registration" to true. Failure leaves the
		// flag as it was and reports the error to the listener.
		if (SGPushHelper.registerPush(registrationId, deviceId, matId, gameId,
				gameKey)) {
			SGLog.logInfo(TAG, "Push registration complete");
			editor.putBoolean("sg_push_registration", true);
			editor.commit();
			if (listener != null)
				listener.onRegistered();
		} else {
			SGLog.logInfo(TAG, "Sega push registration incomplete");
			if (listener != null)
				listener
						.onRegistrationError("Sega push registration incomplete. Call enablePush to re register");
		}
	}

	private void handleRegistration(final Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		// The id and the error are checked separately, so an intent that carries both stores and
		// registers the id and also reports the error.
		if (registrationId != null) {
			editor.putString("sg_push_regId", registrationId);
			editor.commit();
			doRegister();
		}
		if (error != null) {
			SGLog.logDebug(TAG, "Push Registration failed, Error " + error);
			if (listener != null)
				listener.onRegistrationError(error);
		}
	}

	private void postNotification(final Intent intent) {
		Bundle extra = intent.getExtras();
		try {
			// Messages carrying a "p" extra are also handed to OlAndroidLibrary, before the checks
			// below. Such a message is therefore registered there even if it is then dropped.
			if (extra.containsKey("p")) {
				SGLog.logInfo(TAG,
						"P-Hash "
								+ extra.getString("p"));
				OlAndroidLibrary.getInstance().registerIntent(
						getApplicationContext(), intent);
			}
			String msg = extra.getString("m");
			String ty = extra.getString("ty");
			if ((msg == null) || (ty == null)|| msg.length()==0 || ty.length()==0){
				SGLog.logDebug(TAG, "Message or its type is null, Aborting push msg");
				return;
			}
			String title = extra.getString("t");
			if (title == null) {
				// A non-numeric "ty" makes parseInt throw. The outer catch then logs it and no
				// notification is posted. The default title only feeds the inbox entry, because
				// the notification shows the app name instead.
				title = Integer.parseInt(ty) == 1 ? "Sega Push message"
						: "Sega Rich Push message";
			}

			PendingIntent contentIntent = null;
			final String cid = extra.getString("cid");
			// The stored counter is both the PendingIntent request code and the notification id,
			// so each message gets its own notification and its own intent instead of replacing an
			// earlier one.
			int reqCode = pref.getInt("sg_push_not_id", 0);

			// Type 1 messages get a broadcast intent on the LOG action. All other types open
			// SGActivity on this cid through a one-shot intent.
			if (Integer.parseInt(ty) == 1) {
				SGAgent.logEvent("sg_np_message_received");
				Intent broadcast = new Intent(SGPushHandler.INTENT_ACTION_LOG);
				contentIntent = PendingIntent.getBroadcast(
						getApplicationContext(), reqCode, broadcast, PendingIntent.FLAG_IMMUTABLE);
			} else {
				SGAgent.logEvent("sg_rp_message_received");
				Intent activityIntent = new Intent(getApplicationContext(),
						SGActivity.class);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activityIntent.putExtra("action", "web");
				activityIntent.putExtra("cid", cid);
				contentIntent = PendingIntent.getActivity(
						getApplicationContext(), reqCode, activityIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getApplicationContext())
					.setSmallIcon(
							getApplicationContext().getApplicationInfo().icon)
					.setContentTitle(
							SGSharedUtil.getAppName(getApplicationContext()))
					.setContentIntent(contentIntent).setAutoCancel(true)
					.setTicker(msg).setContentText(msg);

			NotificationManager notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			// Sound and vibration are added only when the user options in preferences are on. Both
			// default to off.
			if (pref.getBoolean("sg_push_sound", false))
				notification.defaults |= Notification.DEFAULT_SOUND;
			if (pref.getBoolean("sg_push_vibration", false))
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			// The inbox entry is saved before the notification is shown, so the message is already
			// in the list when the user taps it.
			saveNotification(ty, title, cid);
			notificationManager.notify(reqCode, notification);
			// The counter wraps to zero: a stored 5 is used as id 5 and 6 is saved, while a stored
			// Integer.MAX_VALUE becomes -1 and then increments to 0.
			reqCode = reqCode == Integer.MAX_VALUE ? -1 : reqCode;
			editor.putInt("sg_push_not_id", ++reqCode);
			editor.commit();
			if (listener != null)
				listener.onPushMessageReceived(extra);
		} catch (Exception ex) {
			SGLog.logDebug(TAG, "Failed to post push notification");
			ex.printStackTrace();
		}

	}

	public static void runIntentInService(Context context, Intent intent) {
		// The lock is created lazily under LOCK, so concurrent first calls build only one
		// instance. Acquiring happens outside the block.
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

			}
		}
		sWakeLock.acquire();
		// setClassName retargets whatever intent is passed to this service while keeping its
		// action and extras, which onHandleIntent dispatches on.
		intent.setClassName(context, SGPushService.class.getName());
		context.startService(intent);

	}

	private void saveNotification(String type, String title, String cid) {

		// Only rich messages with a non-blank cid and title are stored. Type 1 messages are never
		// added to the inbox.
		if (Integer.parseInt(type) == 1 || cid==null || cid.length()==0 || cid.trim().length()==0 ||
				title==null || title.length()==0 || title.trim().length()==0)
			return;
		try {
			String jsonArrayString = pref.getString("sg_push_pmsgs", "");
			JSONArray array;
			if (jsonArrayString.length() == 0)
				array = new JSONArray();
			else
				array = new JSONArray(jsonArrayString);
			JSONObject object = new JSONObject();
			object.put("title", title);
			object.put("cid", cid);
			object.put("ts", System.currentTimeMillis());

			// A full inbox keeps its size: the entry that sorts first under
			// SGJsonComparator(false) is overwritten by the new one. Below the limit, the entry is
			// appended.
			if (array.length() >= INBOX_LIMIT) {
				
				ArrayList<JSONObject> data = new ArrayList<JSONObject>();
				
				for (int i = 0; i < array.length(); i++)
					data.add(array.getJSONObject(i));
				
				Collections.sort(data, new SGJsonComparator(false));
				
				data.set(0, object);
				
				array = new JSONArray(data);
			} else {
				array.put(object);
			}

			editor.putString("sg_push_pmsgs", array.toString());
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void setListener(SGPushListener listener) {
		SGPushService.listener = listener;
	}

	@Override
	public void onCreate() {
		verifySignature();
		pref = getApplicationContext().getSharedPreferences("com.calvotor.anlytics",
				MODE_PRIVATE);
		editor = pref.edit();
		// Preferences are opened before super.onCreate, so they are ready for every intent this
		// instance handles.
		super.onCreate();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {

			String action = intent.getAction();

			// Any action other than the three shown is ignored. A null action throws here, but the
			// finally block still releases the wake lock.
			if (action.equals(SGPushHandler.INTENT_FROM_GCM_REGISTRATION_CALLBACK)) {
				handleRegistration(intent);
			} else if (action.equals(SGPushHandler.INTENT_FROM_GCM_MESSAGE)) {
				postNotification(intent);
			} else if (action.equals(SGPushHandler.SG_REGISTER)) {
				doRegister();
			}
		} finally {

			synchronized (LOCK) {
				sWakeLock.release();
			}
		}

	}

}
