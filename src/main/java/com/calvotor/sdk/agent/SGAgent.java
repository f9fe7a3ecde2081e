package com.calvotor.sdk.agent;

import android.content.Context;

import com.calvotor.sdk.agent.handler.SGIdentityHandler;
import com.calvotor.sdk.agent.handler.SGMetricsData;
import com.calvotor.sdk.agent.handler.SGMetricsHandler;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedVars;

/**
 * The SDK's start. init creates the shared parts once; a game reaches them through the getters.
 */
public final class SGAgent {

	private static final String TAG = "SG_AGENT : ";

	private static SGSharedVars sharedVars;

	private static SGMetricsHandler metricsHandler;

	private static SGIdentityHandler identityHandler;

	/**
	 * Creates the shared state, the metrics buffer, the metrics handler on them and the identity
	 * handler that logs its screens' events to that metrics handler. Later calls in the same
	 * application keep the parts.
	 */
	public static synchronized void init(final Context context) {
		if (sharedVars != null && sharedVars.getAppContext() == context.getApplicationContext()) {
			return;
		}
		final SGSharedVars vars = new SGSharedVars(context);
		final SGMetricsData metricsData = new SGMetricsData(context);
		metricsHandler = new SGMetricsHandler(context, metricsData, vars);
		identityHandler = new SGIdentityHandler(context, metricsData, vars, metricsHandler);
		sharedVars = vars;
	}

	public static SGSharedVars getSharedVars() {
		return sharedVars;
	}

	public static SGMetricsHandler getMetricsHandler() {
		return metricsHandler;
	}

	public static SGIdentityHandler getIdentityHandler() {
		return identityHandler;
	}

	/** Logs the event; before init it is dropped with a warning. */
	public static void logEvent(final String eventName) {
		if (metricsHandler == null) {
			SGLog.logWarn(TAG, "SDK not initialized, event dropped: " + eventName);
		} else {
			metricsHandler.logEvent(eventName);
		}
	}

	/** Logs the event with its value; before init it is dropped with a warning. */
	public static void logEvent(final String eventName, final String value) {
		if (metricsHandler == null) {
			SGLog.logWarn(TAG, "SDK not initialized, event dropped: " + eventName);
		} else {
			metricsHandler.logEvent(eventName, value);
		}
	}
}
