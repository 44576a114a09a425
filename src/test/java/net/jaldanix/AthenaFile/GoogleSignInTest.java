/*
 * Checks the Google sign-in screen against a local sign-in server, with the account chosen through
 * the google.account property as "address|verified". redirect builds the screen, calls its
 * WebViewClient's onPageFinished with the localhost redirect and a query, then waits until the web
 * view is hidden. A verified account stores token, address and flag and moves on to registration,
 * and an unverified one is stored but opens nothing. An error query clears an earlier token and
 * closes the screen, and a stopped server must not hold the page callback long.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import net.jaldanix.store.SharedPreferencesCredentialStore;
import net.jaldanix.stubs.HttpClientRunner;
import net.jaldanix.stubs.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signing in with Google; the test plays the browser, which ends on the redirect to http://localhost. */
@RunWith(HttpClientRunner.class)
public class GoogleSignInTest {
	private SignInServer m_server;
	/**
	 * Reads the same default preferences the screen writes to, so the tests see the token and
	 * account it stored.
	 */
	private SharedPreferencesCredentialStore m_store = SharedPreferencesCredentialStore.getInstance(
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));

	@Before
	public void startServer() throws Exception {
		// A new server for each test, stopped afterwards together with the account property, so no
		// test inherits another's state.
		m_server = SignInServer.start();
	}

	@After
	public void stopServer() {
		m_server.stop();
		System.clearProperty("google.account");
	}

	/** The browser reaches the redirect; gives the screen once it has handled it (and hidden its page). */
	private s30_google_login redirect(String account, String query) throws InterruptedException {
		System.setProperty("google.account", account);
		s30_google_login a = Robolectric.buildActivity(s30_google_login.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.GooglePlus);
		// The test calls the client itself, as the browser would on reaching the redirect page.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/?" + query);
		// The redirect is handled asynchronously, and hiding the page is the sign that handling is
		// done.
		HermesDdsRule.waitFor(() -> web.getVisibility() == View.INVISIBLE);
		return a;
	}

	@Test
	public void verifiedAccountIsStoredAndRegistersWithItsAddress() throws Exception {
		s30_google_login a = redirect("ann@example.org|true", "code=4/ab");
		assertFalse(m_store.read().accessToken.equals(""));
		assertEquals("ann@example.org", m_store.getGoogleEmail());
		assertTrue(m_store.getVerified());
		// Only a verified account leads on to registration, which is why this intent is expected
		// to exist here.
		Intent intent = shadowOf(a).getNextStartedActivity();
		s50_register_hermesdds s50 = Robolectric.buildActivity(s50_register_hermesdds.class, intent).setup().get();
		assertEquals("ann@example.org", ((EditText) s50.findViewById(R.id.editInfo0)).getText().toString());
		assertEquals("ann", ((EditText) s50.findViewById(R.id.editInfo1)).getText().toString());
	}

	@Test
	public void unverifiedAccountOpensNothing() throws Exception {
		s30_google_login a = redirect("bob@example.org|false", "code=4/cd");
		assertEquals("bob@example.org", m_store.getGoogleEmail());
		assertFalse(m_store.getVerified());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void refusalClearsTheStoredTokenAndCloses() throws Exception {
		redirect("ann@example.org|true", "code=4/ef");
		// The first redirect stores a token so that the refusal has one to clear. An empty account
		// with error=access_denied must then leave accessToken empty.
		s30_google_login a = redirect("", "error=access_denied");
		assertEquals("", m_store.read().accessToken);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theScreenGoesOnWhileGoogleIsSlowToAnswer() throws Exception {
		System.setProperty("google.account", "ann@example.org|true");
		s30_google_login a = Robolectric.buildActivity(s30_google_login.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.GooglePlus);
		// Stopped after setup, so nothing answers the token request. The page callback must still
		// return within 2000 ms.
		m_server.stop();
		try {
			assertTrue(HermesDdsRule.heldMillis(443, () -> shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/?code=4/gh")) < 2000);
		} finally {
			// Restarted in finally so that stopServer has a live server to stop even when the
			// assertion fails.
			m_server = SignInServer.start();
		}
	}
}
