package com.calvotor.sdk.agent.listener;

/**
 * Told when a login started from the web screens fails.
 */
public interface SGWebLoginListener {

	void onLoginError(String error);
}
