/*
 * Changes only class loading: each method's configuration comes from Robolectric and is extended
 * to leave classes under server to the ordinary loader.
 */
package cz.ixvovo.eVito;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server (package server) loaded once for the whole JVM, outside
 * the per-configuration sandboxes, so every test talks to the same running server.
 */
public class EVitoTestRunner extends RobolectricTestRunner {

	public EVitoTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes that are not acquired are loaded once by the normal loader. Their static state
		// is shared by all sandboxes instead of being copied into each one.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.").build();
	}
}
