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
    public static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    private final String TAG = "SG_PUSH_HANDLER : ";
    private Context appContext = null;
    private SGSharedVars sharedVars = null;


    /**
     * The order matters here. The app key is stored and sound and vibration are reset to on each
     * time. checkManifest throws IllegalStateException before any registration happens.
     */
    public SGPushHandler(Activity activity, String pushKey, String key, SGSharedVars sharedVars) {
        appContext = activity.getApplicationContext();
        this.sharedVars = sharedVars;
        sharedVars.storeKeyValue("sg_ol_appkey",key);
        setSoundEnabled(true);
        setVibrationEnabled(true);
        checkManifest(activity);
        register(pushKey);
        activity.getApplicationContext().registerReceiver(new NotificationHandler(), new IntentFilter(INTENT_ACTION_LOG));
    }

    /**
     * Records a viewed push each time the log action is broadcast.
     */
    class NotificationHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

        // The app must define <package>.permission.C2D_MESSAGE itself, or construction fails.
        String permission = (new StringBuilder()).append(packageName).append(".permission.C2D_MESSAGE").toString();
        try {
            packageManager.getPermissionInfo(permission, 4096);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException((new StringBuilder()).append("Application does not define permission ").append(permission).toString());
        }

        String[] requested;
        try {
            // Flag 4096 asks for the permissions that the manifest requests.
            requested = packageManager.getPackageInfo(packageName, 4096).requestedPermissions;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException((new StringBuilder()).append("Could not get permissions for package ").append(packageName).toString());
        }

        for (String reqPermission : reqPermissions) {
            // Any listed permission that the manifest does not request aborts the check; one that
            // is requested but not yet granted at runtime passes.
            if (requested == null || !Arrays.asList(requested).contains(reqPermission)) {
                throw new IllegalStateException((new StringBuilder()).append("Application does not define permission ").append(reqPermission).toString());
            }
        }

        PackageInfo receivers = null;

        try {
            // Flag 1 asks for activities, which is needed to find SGActivity.
            receivers = packageManager.getPackageInfo(packageName, 1);
        } catch (android.content.pm.PackageManager.NameNotFoundException nnfe) {
            throw new IllegalStateException((new StringBuilder()).append("Could not get activities for package ").append(packageName).toString());
        }


        ActivityInfo[] activities = receivers.activities;

        if (activities == null || activities.length == 0) {
            throw new IllegalStateException((new StringBuilder()).append("No activities declared for package ").append(packageName).toString());
        }

        boolean foundActivity = false;

        for (ActivityInfo ai : activities) {
            if (ai.name.contentEquals("com.calvotor.sdk.agent.push.SGActivity")) {
                foundActivity = true;
                break;
            }
        }

        if (!foundActivity) {
            throw new IllegalStateException("com.calvotor.sdk.agent.push.SGActivity not declared in manifest");
        }

        try {
            // Flag 4 asks for services, which is needed to find SGPushService.
            receivers = packageManager.getPackageInfo(packageName, 4);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException((new StringBuilder()).append("Could not get services for package ").append(packageName).toString());
        }

        ServiceInfo[] services = receivers.services;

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
            // Flag 2 asks for receivers.
            receivers = packageManager.getPackageInfo(packageName, 2);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException((new StringBuilder()).append("Could not get receivers for package ").append(packageName).toString());
        }

        ActivityInfo[] activityInfo = receivers.receivers;

        if (activityInfo == null || activityInfo.length == 0) {
            throw new IllegalStateException((new StringBuilder()).append("No receiver for package ").append(packageName).toString());
        }

        Set<String> receiverSet = new HashSet<String>();

        for (ActivityInfo ai : activityInfo) {
            // Only receivers guarded by the GCM SEND permission are accepted as push receivers.
            if (PERMISSION_GCM_INTENTS.equals(ai.permission)) {
                receiverSet.add(ai.name);
            }
        }

        if (receiverSet.isEmpty()) {
            throw new IllegalStateException((new StringBuilder()).append("No receiver allowed to receive ").append(PERMISSION_GCM_INTENTS).toString());
        }

        checkReceiver(context, receiverSet, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, receiverSet, INTENT_FROM_GCM_MESSAGE);
    }

    /**
     * Every receiver in this package that answers the action must be in allowedReceivers. A single
     * unguarded receiver fails, and so does having no receiver at all.
     */
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        // Limits the query to this app's own receivers.
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 32);

        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " + action);
        }

        for (ResolveInfo resolveInfo : receivers) {
            String name = resolveInfo.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                throw new IllegalStateException((new StringBuilder()).append("Receiver ").append(name).append(" is not set with permission ").append(PERMISSION_GCM_INTENTS).toString());
            }
        }
    }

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
            // The device is already registered with GCM. When the sg_push_registration flag is
            // absent, the ID is sent to the server again through SGPushService.
            if(!sharedVars.getBooleanKeyPresent("sg_push_registration")){
                SGLog.logInfo(TAG, "Re-registering device with sega server");
                Intent registrationIntent = new Intent("com.calvotor.sdk.agent.push.REGISTER");
                SGPushService.runIntentInService(appContext, registrationIntent);
            }
                    
        }
    }
}
