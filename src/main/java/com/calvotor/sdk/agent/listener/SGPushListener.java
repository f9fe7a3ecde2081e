package com.calvotor.sdk.agent.listener;

import android.os.Bundle;

/**
 * Told of push registration and of each push message received.
 */
public interface SGPushListener {

	void onRegistered();

	void onRegistrationError(String error);

	void onPushMessageReceived(Bundle extras);
}
