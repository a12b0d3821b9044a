package replacement;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the replacement servers up. The servers' classes stay
 * outside Robolectric's sandboxes, so every test class shares one running set of servers and
 * their state.
 */
public class Host extends RobolectricTestRunner {

	public Host(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			Servers.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Robolectric reuses a sandbox whose configuration is equal, and packages left out do not
		// count: naming a class too keeps a plain runner's sandbox (replacement acquired) apart.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("replacement.").doNotAcquireClass("replacement.Servers").build();
	}
}
