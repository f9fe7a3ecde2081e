/*
 * Drives the app's identity screens: a web dialog for login and logout, a web dialog for more
 * games, Facebook single sign-on, and the opt-out and Facebook profile keys kept in SGSharedVars.
 * Public entry points post their work to the handler from sharedVars and check connectivity. They
 * then run HostAvailabilityTask in the background, whose onPostExecute routes by request id to
 * open the matching SGDialog or roll back the pending state. Dialog buttons come back through
 * WebViewEventsHandler, which applies opt-out, sign-on or logout, logs an event and closes the
 * login dialog. originatingActivity, userAction and fbPermissions are set before the host check
 * and read after it, so they carry state across that asynchronous step.
 */
package com.calvotor.sdk.agent.handler;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.web.SGDialog;
import com.calvotor.sdk.agent.handler.web.SGWebViewClient;
import com.calvotor.sdk.agent.listener.SGAuthenticationListener;
import com.calvotor.sdk.agent.listener.SGEventListener;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.agent.listener.SGWebViewEventListener;
import com.calvotor.sdk.lib.fb.AsyncFacebookRunner;
import com.calvotor.sdk.lib.fb.DialogError;
import com.calvotor.sdk.lib.fb.FBSessionStore;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.lib.fb.FacebookError;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SGIdentityHandler {

    /**
     * Request ids for the two switch statements: the HOST_AVAILABILITY values go to
     * HostAvailabilityTask and are read by onHostAvailabilityCheck, and the DIALOG values go to
     * WebViewEventsHandler and are read by onPageLoadComplete.
     */
    private static final int DIALOG_MORE_GAMES = 104;

    private static final int DIALOG_SEGA = 103;

    private static final int HOST_AVAILABILITY_MORE_GAMES = 102;

    private static final int HOST_AVAILABILITY_SEGA = 101;

    private static final String TAG = "SG_IDENTITY_HANDLER : ";

    /**
     * Login/logout dialog that is currently open; handleWebviewActions dismisses it and sets it
     * back to null after each button action.
     */
    private SGDialog dialogBox;

    /**
     * Permissions saved by checkAndShowSegaIdScreen and passed to doSingleSignOnToFB when the user
     * logs in from the dialog; both sign-on variants reset it to null, and so does the rollback
     * path.
     */
    private String[] fbPermissions;

    /**
     * Kept so page-load and game-id callbacks can query the same dialog that displayMoreGames
     * opened.
     */
    private SGDialog moreGamesDialog;

    /**
     * True when the user explicitly opened the screen; only then are host-unreachable alerts shown
     * and the logout page offered.
     */
    private boolean userAction;

    /**
     * Activity used for dialogs and alerts after the asynchronous host check; failure paths set it
     * back to null.
     */
    private Activity originatingActivity = null;
    /**
     * Stays null when no Facebook app id can be resolved, which isFBSessionAvailable then reports
     * as false.
     */
    private Facebook mFacebook = null;
    private SGMetricsData metricsData = null;
    private SGSharedVars sharedVars = null;
    private SGEventListener eventListener = null;

    /**
     * Builds the Facebook client from the configured app id and restores any saved session, so a
     * token saved by an earlier sign-on is reused; an InvalidParameterException from the app-id
     * lookup is only logged.
     */
    public SGIdentityHandler(Context context, SGMetricsData metricsData,
            SGSharedVars sharedVars, SGEventListener eventListener) {
        this.metricsData = metricsData;
        this.sharedVars = sharedVars;
        this.eventListener = eventListener;
        try {
            String appId = SGIdentityHelper.getFbAppId(context, sharedVars);
            mFacebook = new Facebook(appId);
            FBSessionStore.restore(mFacebook, context);
        }
        catch (InvalidParameterException e) {
            SGLog.logDebug(TAG, "FB session not created");
        }
    }

    /**
     * Runs once the host is reachable; the logout page is chosen only for a user-triggered check
     * with a stored fb_id. For example, userAction true with fb_id present calls
     * startLoginPage(true), and a background check always gets the login page.
     */
    private void continueCheckAndShowSegaIdScreenAfterNetworkCheck() {
        if (this.getUserAction()) {
            this.startLoginPage(this.isLoggedinWithFB());
        }
        else {
            this.startLoginPage(false);
        }
    }

    /**
     * Opens the more-games dialog tagged DIALOG_MORE_GAMES, so its page-load callback reaches the
     * DIALOG_MORE_GAMES case in onPageLoadComplete.
     */
    private void displayMoreGames() {
        String url = SGIdentityHelper
                .getMoreGamesUrl(sharedVars, originatingActivity);
        this.moreGamesDialog = new SGDialog(originatingActivity,
                new WebViewEventsHandler(DIALOG_MORE_GAMES), url);
        this.moreGamesDialog.show();

    }

    /**
     * Removes the cached Facebook profile fields and token right away; the remote logout is
     * asynchronous, and LogoutRequestListener clears the saved session when it completes.
     */
    private void logoutFromFB(Context context) {
        sharedVars.removeKeys(Arrays.asList(new String[] { "fb_id",
                "fb_email", "fb_realname", "fb_dob",
                "fb_pic_url", "token", "avatar_name" }));
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(context, new LogoutRequestListener(context));
    }

    /**
     * Runs on the UI thread from HostAvailabilityTask.onPostExecute; each flow has a success
     * branch that opens its dialog and a failure branch that undoes what its entry point set.
     */
    private void onHostAvailabilityCheck(int requestId, boolean status) {
        switch (requestId) {

            case HOST_AVAILABILITY_SEGA:
                if (status) {
                    continueCheckAndShowSegaIdScreenAfterNetworkCheck();
                }
                else {
                    rollbackCheckAndShowSegaIdScreenAfterNetworkCheck();
                }
                break;

            case HOST_AVAILABILITY_MORE_GAMES:
                if (status) {
                    this.displayMoreGames();
                }
                else {
                    SGWebViewClient.dismissProgressDialog();
                    SGIdentityHelper.showAlert(originatingActivity, "Alert!",
                            "Host not reachable, please try later");
                    // Drops the activity reference because the more-games flow ends here.
                    originatingActivity = null;
                }
                break;
        }
    }

    /**
     * Only the more-games dialog reacts to page loads. Game ids are fetched only when the finished
     * URL equals the freshly built start URL, so later navigations inside the dialog do not
     * trigger a fetch.
     */
    private void onPageLoadComplete(int requestId, String urlStr) {
        switch (requestId) {

            case DIALOG_MORE_GAMES:
                String url = SGIdentityHelper.getMoreGamesUrl(sharedVars,
                        originatingActivity);
                if (urlStr.contentEquals(url) && moreGamesDialog != null) {
                    moreGamesDialog.getGameIds();
                }
                break;
        }
    }

    /**
     * Undoes the state set by checkAndShowSegaIdScreen and closes the progress dialog opened
     * there; the alert is shown only if the user asked for the screen.
     */
    private void rollbackCheckAndShowSegaIdScreenAfterNetworkCheck() {
        if (this.getUserAction()) {
            SGIdentityHelper.showAlert(originatingActivity, "Alert!",
                    "Host not reachable, please try later");
        }
        originatingActivity = null;
        fbPermissions = null;
        setUserAction(false);
        SGWebViewClient.dismissProgressDialog();
    }

    /**
     * The URL is the shared prefix followed by "out" for the logout page or "in" for the login
     * page.
     */
    private void startLoginPage(boolean isLogout) {
        String url = SGIdentityHelper
                .constructUrlPrefixForSegaIdDialogBox(sharedVars);
        url += isLogout ? "out" : "in";
        this.dialogBox = new SGDialog(originatingActivity,
                new WebViewEventsHandler(DIALOG_SEGA), url);
        this.dialogBox.show();

    }

    /**
     * It checks whether Sega ID is available. If it is available and user is
     * not logged in, the login/signup page will be displayed in a dialog box
     * and if it is already logged in the sega Id page with logout button will
     * be displayed.
     * 
     * @param activity
     *        : Activity context for creating the dialog which has the
     *        login/signup/logout(if authentication is done) page.
     * @param actionUser
     *        : true if the user explicitly asked for the screen; only then
     *        are network alerts shown and the logout page offered.
     * @param permissions
     *        : List of permissions to be asked from user while doing facebook
     *        authentication
     */
    public void checkAndShowSegaIdScreen(Activity activity,
            final boolean actionUser, String[] permissions) {
        // The progress dialog, alerts and host check are started from the handler thread; the
        // Runnable captures activity, actionUser and permissions.
        this.sharedVars.getHandler().post(new Runnable() {

            public void run() {
                SGWebViewClient.createProgressDialog(activity);

                if (!SGSharedUtil.isOnline(activity)) {
                    if (actionUser) {
                        SGIdentityHelper.showAlert(activity, "Alert!",
                                "No network available, please try later.");
                    }
                    SGWebViewClient.dismissProgressDialog();
                }
                else {
                    // These fields are set only on the online path, so going offline leaves any
                    // earlier pending state unchanged.
                    originatingActivity = activity;
                    setUserAction(actionUser);
                    setFbPermissions(permissions);
                    // The result comes back through onHostAvailabilityCheck with
                    // HOST_AVAILABILITY_SEGA, which opens the login/logout dialog or rolls back.
                    new HostAvailabilityTask(HOST_AVAILABILITY_SEGA)
                            .execute("pages.portal.example");
                }
            }
        });

    }

    /**
     * Resets optOut value by saving it in SharedPreferences
     */
    public void clearOptOut() {
        // Stores false instead of removing the key.
        this.sharedVars.storeBooleanValue("optOut", false);
    }

    /**
     * Logs in to Facebook and then allow the user to use Sega Id with the help
     * of Facebook.
     * 
     * @param activity
     *        : Caller activity context for showing authentication progress
     *        dialog
     * @param listener
     *        : Authentication listener to listen authentication events i.e
     *        error,success,cancel
     * @param permissions
     *        : List of permissions to be asked from user while doing facebook
     *        authentication
     */
    public void doSingleSignOnToFB(Activity activity,
            final SGAuthenticationListener listener, String[] permissions) {
        // The activity is validated on the caller's thread, before any work is posted.
        SGSharedUtil.validateActivity(activity);
        final String[] fbPerms = permissions;
        sharedVars.getHandler().post(new Runnable() {

            public void run() {
                // Copies the caller's permissions and appends the two required ones if absent;
                // null or empty input gives just those two. For example,
                // {"public_profile","email"} becomes {"public_profile","email","user_birthday"}.
                List<String> permissionList = new ArrayList<String>();
                if (fbPerms != null && fbPerms.length > 0) {
                    for (String perms : fbPerms) {
                        permissionList.add(perms);
                    }
                }
                if (!permissionList.contains("email")) {
                    permissionList.add("email");
                }
                if (!permissionList.contains("user_birthday")) {
                    permissionList.add("user_birthday");
                }
                final String[] permissions = permissionList
                        .toArray(new String[permissionList.size()]);
                // Permissions saved by the dialog flow are consumed here, so a later sign-on does
                // not reuse them.
                setFbPermissions(null);
                mFacebook.authorize(activity, permissions,
                        new Facebook.DialogListener() {

                            public void onCancel() {
                            }

                            public void onComplete(final Bundle values) {
                                try {
                                    // The session is saved before the login thread starts, so the
                                    // constructor can restore it next time.
                                    FBSessionStore.save(mFacebook, activity);
                                    // the Sega ID login runs on its own thread
                                    new Thread(new Runnable() {

                                        public void run() {
                                            SGIdentityHelper
                                                    .loginSegaIdWithFB(
                                                            mFacebook,
                                                            listener,
                                                            values,
                                                            metricsData.getUuid(),
                                                            sharedVars);
                                        }
                                    }).start();

                                }
                                catch (Exception e) {

                                }
                            }

                            public void onError(DialogError e) {
                                if (listener != null) {
                                    listener.onError("Sega ID login with FB failed"
                                            + e.getLocalizedMessage());
                                }

                            }

                            public void onFacebookError(FacebookError e) {
                                if (listener != null) {
                                    listener.onError("Sega ID login with FB failed "
                                            + e.getLocalizedMessage());
                                }

                            }

                        });
            }
        });
    }

    /**
     * Logs in to Facebook and then allow the user to use Sega Id with the help
     * of Facebook.
     * 
     * @param activity
     *        : Caller activity context for showing authentication progress
     *        dialog
     * @param listener
     *        : Web login listener notified about login errors
     * @param permissions
     *        : List of permissions to be asked from user while doing facebook
     *        authentication
     */
    public void doSingleSignOnToFB(Activity activity,
            final SGWebLoginListener listener, String[] permissions) {
        SGSharedUtil.validateActivity(activity);
        // Stored so ShowAlertTask.onPostExecute has an activity for its alert.
        this.originatingActivity = activity;
        final String[] fbPerms = permissions;
        sharedVars.getHandler().post(new Runnable() {

            public void run() {
                // A single task per authorization; it downloads a result page and shows its text
                // as an alert.
                final ShowAlertTask task = new ShowAlertTask();
                List<String> permissionList = new ArrayList<String>();
                if (fbPerms != null && fbPerms.length > 0) {
                    for (String perms : fbPerms) {
                        permissionList.add(perms);
                    }
                }
                // Unlike the SGAuthenticationListener variant, this one only ensures "email" is
                // requested.
                if (!permissionList.contains("email")) {
                    permissionList.add("email");
                }
                final String[] permissions = permissionList
                        .toArray(new String[permissionList.size()]);
                setFbPermissions(null);
                mFacebook.authorize(activity, permissions,
                        new Facebook.DialogListener() {

                            public void onCancel() {
                            }

                            public void onComplete(final Bundle values) {
                                try {
                                    FBSessionStore.save(mFacebook, activity);
                                    // the login runs on its own thread
                                    new Thread(new Runnable() {

                                        public void run() {
                                            SGIdentityHelper.loginWithFB(
                                                    mFacebook, listener,
                                                    values,
                                                    metricsData.getUuid(),
                                                    sharedVars);
                                        }
                                    }).start();

                                }
                                catch (Exception e) {

                                }
                                // Runs right after the login thread starts, without waiting for
                                // it, to show the success page text.
                                task.execute("http://pages.portal.example/layer/default/en/success");
                            }

                            public void onError(DialogError e) {
                                if (listener != null) {
                                    listener.onLoginError("Login with FB failed "
                                            + e.getLocalizedMessage());
                                }
                                // On a dialog error the error page text is fetched and shown after
                                // the listener is notified.
                                task.execute("http://pages.portal.example/layer/default/en/error");
                            }

                            public void onFacebookError(FacebookError e) {
                                if (listener != null) {
                                    listener.onLoginError("Login with FB failed "
                                            + e.getLocalizedMessage());
                                }
                            }

                        });
            }
        });
    }

    /**
     * Returns object of facebook with which loggedin in FB session is present
     * 
     * @return Facebook object
     */
    public Facebook getFbInstance() {
        return mFacebook;
    }

    /**
     * Package-private accessors used by the posted Runnables and the web callbacks.
     */
    boolean getUserAction() {
        return this.userAction;
    }

    /**
     * Retrieves the uuid from the sdk and creates the mat Id for a new user and
     * stores it into the SharedPreferences.
     */
    public void handleAnonymousUser(SGWebLoginListener webLoginListener) {

        // A metrics id is requested only when the stored mat_id is empty; the empty player id
        // marks the user as anonymous. Any exception is logged, and appending "" keeps a null
        // message printable.
        if (sharedVars.getKey("mat_id").length() == 0) {
            try {
                SGIdentityHelper.getAndStoreMetricsId("", webLoginListener,
                        null, this.metricsData.getUuid(), sharedVars);
            } catch (Exception e) {
                SGLog.logError(TAG, e.getMessage()+"");
            }

        }
    }

    /**
     * Determines whether fb session is present or not
     * 
     * @return boolean : true if fb session is present or false otherwise
     */
    public boolean isFBSessionAvailable() {
        // True whenever the constructor built a client, whether or not a user is authorized.
        return mFacebook != null;
    }

    /**
     * Determines whether user is already logged in with Facebook or not
     * 
     * @return : true if it is logged in false otherwise.
     */

    public boolean isLoggedinWithFB() {
        // The stored fb_id is the login flag: logplayerUid sets it, and logoutFromFB and setOptOut
        // remove it.
        return (sharedVars.isKeyPresent("fb_id"));
    }

    /**
     * Determines whether the OptOut value is true or false
     * 
     * @return boolean : true if the user opted out or false otherwise
     */
    public boolean isOptOut() {
        return sharedVars.getBooleanKeyPresent("optOut");
    }

    /**
     * Logout the user from the SegaId and facebook account.
     * 
     * @param context
     *        : The context used for logout.
     */
    public void logout(Context context) {
        // Order matters: remote logout first, then Facebook cleanup only when fb_id is stored,
        // then removal of token and mat_id, and finally handleAnonymousUser, which creates a new
        // mat_id because the old one was just removed.
        SGIdentityHelper.segaLogout(sharedVars);
        if (isLoggedinWithFB()) {
            logoutFromFB(context);
            FBSessionStore.clear(context);
        }
        sharedVars.removeKeys(Arrays.asList(new String[] { "token",
                "avatar_name", "mat_id" }));
        handleAnonymousUser(null);
    }

    /**
     * Stores the player id and requests a metrics id for it.
     * 
     * @param player
     * @param accessToken
     *        : not used
     */
    public void logplayerUid(String player, String accessToken) {
        // Storing fb_id makes isLoggedinWithFB return true; accessToken is ignored.
        sharedVars.storeKeyValue("fb_id", player);
        SGIdentityHelper.getAndStoreMetricsId(player, null, null,
                this.metricsData.getUuid(), sharedVars);
    }

    void setFbPermissions(String[] permissions) {
        this.fbPermissions = permissions;
    }

    /**
     * Stores the frequency if it is positive.
     * 
     * @param frequency
     */
    public void setFrequency(int frequency) {
        // Zero or negative values are ignored, keeping the previously stored frequency.
        if (frequency > 0) {
            this.sharedVars.storeIntValue("frequency", frequency);
        }

    }

    /**
     * Sets the value of optOut in SharedPreferences with true
     */
    public void setOptOut() {
        // Opting out while logged in removes the Facebook profile and mat_id and requests a fresh
        // anonymous id; the flag is stored afterwards in both cases.
        if (isLoggedinWithFB()) {
            sharedVars.removeKeys(Arrays.asList(new String[] { "fb_id",
                    "fb_email", "fb_realname",
                    "fb_dob", "fb_pic_url", "token",
                    "avatar_name", "mat_id" }));
            handleAnonymousUser(null);
        }
        this.sharedVars.storeBooleanValue("optOut", true);
    }

    void setUserAction(boolean action) {
        this.userAction = action;
    }

    /**
     * Displays the more games page in a webview dialog box.
     * 
     * @param activity
     *        : The activity to be passed for creating the dialog box.
     */
    public void showMoreGames(Activity activity) {
        // Set before the Runnable is posted, so it is assigned even when the device turns out to
        // be offline.
        this.originatingActivity = activity;

        this.sharedVars.getHandler().post(new Runnable() {

            public void run() {
                if (!SGSharedUtil.isOnline(activity)) {
                    SGIdentityHelper.showAlert(activity, "Alert!",
                            "No network available, please try later.");
                }
                else {
                    // The progress dialog is created only on the online path; the host-unreachable
                    // branch of onHostAvailabilityCheck dismisses it.
                    SGWebViewClient.createProgressDialog(activity);
                    new HostAvailabilityTask(HOST_AVAILABILITY_MORE_GAMES)
                            .execute("mmp.portal.example");
                }
            }
        });
    }

    /**
     * Checks host reachability on a background thread and hands the result, tagged with its
     * request id, to onHostAvailabilityCheck on the UI thread.
     */
    private class HostAvailabilityTask extends AsyncTask<String, Void, Boolean> {
        private int requestId;

        public HostAvailabilityTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first argument is checked.
            return SGIdentityHelper.checkSegaIdHostAvailability(urls[0]);

        }

        @Override
        protected void onPostExecute(Boolean status) {
            onHostAvailabilityCheck(requestId, status);
        }

    }

    /**
     * Holds the application context instead of the activity, so the logout callback keeps no
     * activity reference.
     */
    private class LogoutRequestListener implements
            AsyncFacebookRunner.RequestListener {

        Context appContext = null;

        public LogoutRequestListener(Context context) {
            appContext = context.getApplicationContext();
        }

        public void onComplete(String response, Object state) {

            // Clearing the saved session is posted to the handler thread because onComplete may
            // arrive on another thread.
            sharedVars.getHandler().post(new Runnable() {

                public void run() {
                    FBSessionStore.clear(appContext);

                }
            });

        }

        /**
         * Failures are only logged; the local profile keys were already removed by logoutFromFB.
         */
        public void onFacebookError(FacebookError e, Object state) {
            SGLog.logError(TAG, "Facebook" + e.getMessage());

        }

        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            SGLog.logError(TAG, "Facebook" + e.getMessage());

        }

        public void onIOException(IOException e, Object state) {
            SGLog.logError(TAG, "Facebook" + e.getMessage());

        }

        public void onMalformedURLException(MalformedURLException e,
                Object state) {
            SGLog.logError(TAG, "Facebook" + e.getMessage());

        }
    }

    /**
     * Fetches a result page in the background and shows its text in an alert on the UI thread.
     */
    private class ShowAlertTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return SGIdentityHelper.getResponse(urls[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            // A null response shows nothing.
            if (result != null) {
                SGIdentityHelper.showAlertForLoginAndLogout(originatingActivity,
                        null, result);
            }
        }
    }

    /**
     * Receives the button actions of one dialog; requestId tells onPageLoadComplete which dialog
     * loaded.
     */
    private class WebViewEventsHandler implements SGWebViewEventListener {
        private int requestId;

        public WebViewEventsHandler(int requestId) {
            this.requestId = requestId;
        }

        /**
         * Shared by all button actions. For example, handleLoginAndOptOut sets opt-out, starts
         * Facebook sign-on with the saved permissions because hidePopupFlag is false, logs
         * LOGIN_Screen with LOGIN_OptedOut, and dismisses the dialog.
         */
        private void handleWebviewActions(String appEvent, String serverEvent,
                boolean isLogin, boolean isLogout, boolean isOptOutEnabled,
                boolean hidePopupFlag) {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            // The server event name becomes a parameter key with an empty value.
            paramMap.put(serverEvent, "");
            if (isLogin) {
                if (isOptOutEnabled) {
                    setOptOut();
                }
                else {
                    clearOptOut();
                }
                if (!hidePopupFlag) {
                    // The cast selects the SGWebLoginListener overload; a plain null would match
                    // both overloads.
                    doSingleSignOnToFB(originatingActivity,
                            (SGWebLoginListener) null, fbPermissions);
                }
            }
            else if (isLogout) {
                logout(originatingActivity);
            }
            eventListener.logEvent(appEvent, paramMap);
            // The dialog is closed after the event is logged and the field is reset, so later
            // actions do not touch a closed dialog.
            if (dialogBox != null) {
                dialogBox.dismiss();
                dialogBox = null;
            }
        }

        public void handleCancel() {
            handleWebviewActions("LOGOUT_Screen", "cancel", false, false,
                    false, false);
        }

        /**
         * The cancel variants pass isLogin true only to record the opt-out choice; hidePopupFlag
         * true skips Facebook sign-on.
         */
        public void handleCancelAndNoOptOut() {
            handleWebviewActions("LOGIN_Screen", "Cancel_NotOptedOut", true,
                    false, false, true);
        }

        public void handleCancelAndOptOut() {
            handleWebviewActions("LOGIN_Screen", "Cancel_OptedOut", true,
                    false, true, true);
        }

        public void handleLoginAndNoOptOut() {
            handleWebviewActions("LOGIN_Screen", "LOGIN_NotOptedOut", true,
                    false, false, false);
        }

        public void handleLoginAndOptOut() {
            handleWebviewActions("LOGIN_Screen", "LOGIN_OptedOut", true, false,
                    true, false);
        }

        public void handleLogout() {
            handleWebviewActions("LOGOUT_Screen", "logout", false, true, false,
                    false);

        }

        /**
         * Each game id reported by the page is passed back to the dialog for its status lookup.
         */
        public void onFetchGameIds(String gameId) {
            if (moreGamesDialog != null) {
                moreGamesDialog.getGameStatus(gameId);
            }

        }

        /**
         * Delegates to onPageLoadComplete, which acts only for the more-games dialog.
         */
        public void onLoadComplete(String url) {
            onPageLoadComplete(requestId, url);
        }
    }

}
