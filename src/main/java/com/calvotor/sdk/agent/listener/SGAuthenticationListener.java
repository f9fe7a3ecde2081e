package com.calvotor.sdk.agent.listener;

import java.util.Date;

/**
 * Callbacks of the Sega ID account calls: login, registration, password reset, verification mail,
 * profile update and device first-seen date. They run on the request's own thread.
 */
public interface SGAuthenticationListener {

	/** Login or registration succeeded; mat_id (and token, avatar_name) are stored. */
	void onLoginSuccess();

	void onError(String error);

	void onResetPassword();

	void onResendVerificationEmail();

	void onUpdateProfile();

	void onDeviceFirstSeen(Date date);
}
