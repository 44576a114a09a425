/*
 * Logs in through s20_login_hermesdds against members set up in HermesDdsRule. Each outcome is
 * checked in turn: an address without '@' gets W10000 at once, and a wrong password gets W10001
 * once the service answers. Bob, added with false, is sent to Captcha with his address. Ann, added
 * with true, reaches MainActivity and has her credentials stored. A click made while the rule
 * holds the service back must return within two seconds.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** HermesDDS login. */
@RunWith(RobolectricTestRunner.class)
public class S20LoginHermesDdsTest {

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Test
	public void checksFieldsThenLogsInOrSendsTheUnconfirmedToCaptcha() throws Exception {
		// Ann (true) ends in MainActivity at the last step; Bob (false) goes to Captcha instead.
		m_hermes.member("ann@example.com", "secret1", "ann", true);
		m_hermes.member("bob@example.com", "secret2", "bob", false);
		s20_login_hermesdds activity = Robolectric.buildActivity(s20_login_hermesdds.class).setup().get();
		TextView error = activity.findViewById(R.id.lblErrorMessage);

		logIn(activity, "ann.example.com", "secret1");
		// Read right after the click with no wait, so the malformed address is refused before any
		// answer from the service.
		assertEquals(ErrorMapping.getErrorCodeString(activity, "W10000"), error.getText().toString());

		logIn(activity, "ann@example.com", "wrong-password");
		String szWrong = ErrorMapping.getErrorCodeString(activity, "W10001");
		// This message depends on the service's answer, so it is awaited rather than read at once.
		HermesDdsRule.waitFor(() -> szWrong.equals(error.getText().toString()));

		logIn(activity, "bob@example.com", "secret2");
		HermesDdsRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent captcha = shadowOf(activity).getNextStartedActivity();
		assertEquals(Captcha.class.getName(), captcha.getComponent().getClassName());
		assertEquals("bob@example.com", captcha.getStringExtra("hermesID"));

		// the screen goes on while HermesDDS is slow to answer (the call fails, or is retried once it is back)
		assertTrue(m_hermes.heldMillis(() -> logIn(activity, "ann@example.com", "secret1")) < 2000);
		HermesDdsRule.waitFor(() -> ShadowToast.showedToast(ErrorMapping.getErrorCodeString(activity, "E00002"))
				|| shadowOf(activity).peekNextStartedActivity() != null);

		// Whatever the slow round left, a normal login with the right password must now end with
		// MainActivity as the next started screen.
		logIn(activity, "ann@example.com", "secret1");
		HermesDdsRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferencesCredentialStore store =
				SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(activity));
		assertEquals("ann@example.com", store.getAccount());
		assertEquals("secret1", store.getPassword());
	}

	/**
	 * Fills both fields and presses the button without waiting; each caller waits for its own
	 * outcome.
	 */
	private void logIn(s20_login_hermesdds activity, String account, String password) {
		((EditText) activity.findViewById(R.id.txtHermesDDSID)).setText(account);
		((EditText) activity.findViewById(R.id.txtHermesDDSPwd)).setText(password);
		activity.findViewById(R.id.butUseHermesDDSAuth).performClick();
	}
}
