/*
 * Sets up GCM push notifications when constructed from an activity. The constructor stores the app
 * key and the sound and vibration flags in the shared variables, then checks the manifest,
 * throwing IllegalStateException on the first missing permission, activity, service or receiver.
 * It then requests registration and registers a receiver for the local log action, which logs
 * "sg_np_viewed" through SGAgent on each broadcast. GCM is asked for registration only when no
 * registration ID is stored; otherwise the device is handed to SGPushService if the registration
 * flag is missing.
 */
package com.calvotor.sdk.agent.handler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.push.SGPushService;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedVars;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SGPushHandler {
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_ACTION_LOG = "com.calvotor.sdk.agent.push.action.log";
    public static final String SG_REGISTER = "com.calvotor.sdk.agent.push.REGISTER";
    /**
     * Receivers for the two GCM actions must declare this permission, or checkManifest fails.
     */
    public static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    private final String TAG = "SG_PUSH_HANDLER : ";
    private Context appContext = null;
    private SGSharedVars sharedVars = null;


    public SGPushHandler(Activity activity, String pushKey, String key, SGSharedVars sharedVars) {
        // Keeps the application context, which outlives the activity, for the later registration
        // service calls.
        appContext = activity.getApplicationContext();
        this.sharedVars = sharedVars;
        sharedVars.storeKeyValue("sg_ol_appkey",key);
        setSoundEnabled(true);
        setVibrationEnabled(true);
        // The manifest check runs before registration, so a misconfigured app throws before any
        // registration intent is sent.
        checkManifest(activity);
        register(pushKey);
        // The receiver is registered on the application context and is not unregistered here, so
        // each new handler adds another one.
        activity.getApplicationContext().registerReceiver(new NotificationHandler(), new IntentFilter(INTENT_ACTION_LOG));
    }

    class NotificationHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter already limits the action; this check repeats it.
            if (intent.getAction().contentEquals(INTENT_ACTION_LOG)) {
                SGAgent.logEvent("sg_np_viewed");
            }
        }
    }

    private void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String reqPermissions[] = new String[]{
                "com.google.android.c2dm.permission.RECEIVE",
                "android.permission.INTERNET",
                "android.permission.GET_ACCOUNTS",
                "android.permission.WAKE_LOCK",
                "android.permission.VIBRATE"};

        // The app-specific C2D_MESSAGE permission must be defined by the app itself; it is checked
        // by looking it up by name.
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }

        String[] requested;
        try {
            requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get permissions for package " + packageName);
        }

        for (String reqPermission : reqPermissions) {
            // Any listed permission that the manifest does not request aborts the check; one that
            // is requested but not yet granted at runtime passes.
            if (requested == null || !Arrays.asList(requested).contains(reqPermission)) {
                throw new IllegalStateException("Application does not define permission " + reqPermission);
            }
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new IllegalStateException("Could not get activities for package " + packageName);
        }


        ActivityInfo[] activities = packageInfo.activities;

        if (activities == null || activities.length == 0) {
            throw new IllegalStateException("No activities declared for package " + packageName);
        }

        boolean foundActivity = false;

        for (ActivityInfo ai : activities) {
            // The activity is matched by its exact fully qualified class name.
            if (ai.name.contentEquals("com.calvotor.sdk.agent.push.SGActivity")) {
                foundActivity = true;
                break;
            }
        }

        if (!foundActivity) {
            throw new IllegalStateException("com.calvotor.sdk.agent.push.SGActivity not declared in manifest");
        }

        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get services for package " + packageName);
        }

        ServiceInfo[] services = packageInfo.services;

        // An empty service list is reported as the push service missing.
        if (services == null || services.length == 0) {
            throw new IllegalStateException("com.calvotor.sdk.agent.push.SGPushService not declared in manifest");
        }

        boolean foundPushService = false;

        for (ServiceInfo si : services) {
            if (si.name.contentEquals("com.calvotor.sdk.agent.push.SGPushService")) {
                foundPushService = true;
                break;
            }
        }

        if (!foundPushService) {
            throw new IllegalStateException("com.calvotor.sdk.agent.push.SGPushService not declared in manifest");
        }

        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }

        ActivityInfo[] activityInfo = packageInfo.receivers;

        if (activityInfo == null || activityInfo.length == 0) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }

        // Collects the receivers guarded by the GCM send permission; checkReceiver requires every
        // receiver that resolves a GCM action to be in this set.
        Set<String> receiverSet = new HashSet<String>();

        for (ActivityInfo ai : activityInfo) {
            if (PERMISSION_GCM_INTENTS.equals(ai.permission)) {
                receiverSet.add(ai.name);
            }
        }

        if (receiverSet.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        }

        checkReceiver(context, receiverSet, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, receiverSet, INTENT_FROM_GCM_MESSAGE);
    }

    /**
     * Resolves the action within this package only. It fails if no receiver handles the action, or
     * if any handler is missing from allowedReceivers, so an extra unguarded receiver for the same
     * action also fails.
     */
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " + action);
        }

        for (ResolveInfo resolveInfo : receivers) {
            String name = resolveInfo.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                throw new IllegalStateException("Receiver " + name + " is not set with permission " + PERMISSION_GCM_INTENTS);
            }
        }
    }

    /**
     * Called with true on every construction, which overwrites any stored value.
     */
    private void setSoundEnabled(boolean flag) {
        sharedVars.storeBooleanValue("sg_push_sound", flag);

    }

    private void setVibrationEnabled(boolean flag) {
        sharedVars.storeBooleanValue("sg_push_vibration", flag);
    }

    public void register(String pushKey) {
        String registerId = sharedVars.getKey("sg_push_regId");
        // An empty stored registration ID means the device is not registered. In that case a GCM
        // registration is requested, with an immutable PendingIntent identifying this app and
        // pushKey as the sender.
        if (registerId.length() == 0) {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // Names GCM's package: the host refuses implicit service intents.
            registrationIntent.setPackage("com.google.android.gsf");
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(appContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            registrationIntent.putExtra("sender", pushKey);
            appContext.startService(registrationIntent);
        } else {
            SGLog.logInfo(TAG, "Device already registered with GCM");
            // Registration is redone only when the "sg_push_registration" flag is absent, by
            // passing the SG_REGISTER intent to SGPushService.
            if(!sharedVars.getBooleanKeyPresent("sg_push_registration")){
                SGLog.logInfo(TAG, "Re-registering device with sega server");
                Intent registrationIntent = new Intent(SG_REGISTER);
                SGPushService.runIntentInService(appContext, registrationIntent);
            }
                    
        }
    }
}
