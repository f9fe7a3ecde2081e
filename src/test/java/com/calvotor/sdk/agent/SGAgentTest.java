package com.calvotor.sdk.agent;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvotor.sdk.SdkTestRunner;
import com.calvotor.sdk.agent.handler.SGMetricsData;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SdkTestRunner.class)
public class SGAgentTest {

	@Test
	public void initJoinsTheMetricsHandlerToLogEvent() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		SGAgent.init(app);
		SGAgent.logEvent("level_up", "3");
		final Field field = SGAgent.getMetricsHandler().getClass().getDeclaredField("metricsData");
		field.setAccessible(true);
		final SGMetricsData buffer = (SGMetricsData) field.get(SGAgent.getMetricsHandler());
		assertEquals(1, buffer.getNumEventLogs());
		assertEquals("demo-game", SGAgent.getSharedVars().getKey("sg_gameid"));
	}
}
