/*
 * Starts s10_welcome with optional extras and checks where it leads. With no account, the Facebook
 * button and four others show, and each of the four opens its screen. A stored account goes
 * straight to MainActivity and finishes. Action=Reset forgets the account and stays. Action=UniPCC
 * forwards UserID and password to MainActivity as UniPCC2. Without an active network, a login tap
 * shows an alert and starts nothing.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome choices. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	/**
	 * Extras come as key, value pairs: start("Action", "Reset") adds one extra. An odd count makes
	 * extras[i + 1] run past the end and throw.
	 */
	private s10_welcome start(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), s10_welcome.class);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(s10_welcome.class, intent).setup().get();
	}

	/**
	 * Only account and password are set; that is enough for the skip to MainActivity.
	 */
	private SharedPreferencesCredentialStore storeAccount() {
		SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore.getInstance(
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		store.setAccount("ann@example.org");
		store.setPassword("secret1");
		return store;
	}

	/**
	 * Takes the next unread started intent, so inside the loop each call sees the start from its
	 * own click.
	 */
	private static String opened(s10_welcome a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsFiveButtonsThatOpenTheirScreens() {
		s10_welcome a = start();
		// Checked for visibility only; it is not clicked.
		assertTrue(a.findViewById(R.id.butUseFacebook).isShown());
		int[] buttons = { R.id.butLoginHermesDDS, R.id.butUseGoogle, R.id.butRegisterHermesDDS, R.id.butBypass };
		Class<?>[] screens = { s20_login_hermesdds.class, s30_google_login.class, s50_register_hermesdds.class, MainActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(a.findViewById(buttons[i]).isShown());
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), opened(a));
		}
	}

	@Test
	public void storedAccountSkipsToMainActivity() {
		storeAccount();
		s10_welcome a = start();
		assertEquals(MainActivity.class.getName(), opened(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void resetForgetsTheAccountAndStays() {
		SharedPreferencesCredentialStore store = storeAccount();
		s10_welcome a = start("Action", "Reset");
		// Nothing is started even though an account was stored.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		// The store reports a first start again, so the account was cleared.
		assertTrue(store.getFirst());
	}

	@Test
	public void uniPccForwardsUserAndPasswordAsUniPcc2() {
		Intent main = shadowOf(start("Action", "UniPCC", "UserID", "bob", "password", "pw")).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("UniPCC2", main.getStringExtra("Action"));
		assertEquals("bob", main.getStringExtra("UserID"));
		assertEquals("pw", main.getStringExtra("password"));
	}

	@Test
	public void noNetworkShowsAnAlert() {
		// Robolectric's shadow reports no active network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		s10_welcome a = start();
		a.findViewById(R.id.butLoginHermesDDS).performClick();
		assertEquals(a.getString(R.string.lblNetworkIsNATitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The alert replaces the login screen; no start is recorded.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
