package com.calvotor.sdk.agent.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's REGISTRATION and RECEIVE intents and hands them to SGPushService.
 */
public class SGPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SGPushService.runIntentInService(context, intent);
	}
}
