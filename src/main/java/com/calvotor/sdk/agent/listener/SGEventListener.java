package com.calvotor.sdk.agent.listener;

import java.util.Map;

/**
 * Receives the events that the SDK's own screens log.
 */
public interface SGEventListener {

	void logEvent(String eventName, Map<String, String> paramsMap);
}
