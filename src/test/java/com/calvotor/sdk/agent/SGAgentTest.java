/*
 * Checks that init connects the metrics handler to SGAgent.logEvent, with the event landing in the
 * buffer under "e", and that the manifest's game id is stored under sg_gameid.
 */
package com.calvotor.sdk.agent;

import static com.calvotor.sdk.TestSupport.startGame;
import static com.calvotor.sdk.TestSupport.takeBufferedEvents;
import static org.junit.Assert.assertEquals;

import com.calvotor.sdk.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SdkTestRunner.class)
public class SGAgentTest {

	@Test
	public void initJoinsTheMetricsHandlerToLogEvent() throws Exception {
		startGame();
		SGAgent.logEvent("level_up", "3");
		assertEquals("level_up", takeBufferedEvents().getJSONObject(0).getString("e"));
		assertEquals("demo-game", SGAgent.getSharedVars().getKey("sg_gameid"));
	}
}
