// Stands in for the class path of the phones the app was made for, whose platform held all of Apache HttpClient:
// Robolectric's android-all keeps only a few org.apache.http classes (an old SSLSocketFactory among them), which
// break httpclient 4.5.14 over HTTPS (IncompatibleClassChangeError). This runner loads org.apache.http from the
// test class path instead (the pom puts httpclient ahead of android-all). For runs that sign in with Google.
package net.jaldanix.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HttpClientRunner extends RobolectricTestRunner {
	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				// Robolectric keys its cached sandboxes on the classes (not the packages) left to the class path
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
