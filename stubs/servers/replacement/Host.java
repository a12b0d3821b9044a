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
		// The class is named too: InstrumentationConfiguration.equals ignores packages, so without it
		// a sandbox made earlier for a plain RobolectricTestRunner (which loads its own copy of
		// these classes) would be reused.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("replacement.").doNotAcquireClass(Servers.class.getName()).build();
	}
}
