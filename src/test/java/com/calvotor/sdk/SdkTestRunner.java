package com.calvotor.sdk;

import com.calvotor.stub.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs every test class: Robolectric with org.apache.http kept out of the sandbox, so that
 * httpclient's classes, not android-all's, serve the SDK; and the stub server, started once per
 * JVM with stubs/stub-data.json and kept out of the sandbox too, so that all tests share it.
 */
public class SdkTestRunner extends RobolectricTestRunner {

	public SdkTestRunner(final Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			StubServer.startWith("stubs/stub-data.json");
		} catch (final Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(final FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.calvotor.stub.").build();
	}
}
