/*
 * Registers members through s50_register_hermesdds against HermesDdsRule. A new address gets a
 * mailed code and opens Captcha with the nickname "ann". Registering an unconfirmed address again
 * reaches Captcha only with the same password; a different password shows W00003 and starts
 * nothing. A third test times the OK click while the service is held back and accepts either the
 * E00002 message or a started screen.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.jaldanix.WebServices.ErrorMapping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registering a member. */
@RunWith(RobolectricTestRunner.class)
public class S50RegisterHermesDdsTest {

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Test
	public void newAddressGetsAMailedCodeAndOpensCaptcha() throws Exception {
		s50_register_hermesdds activity = register("ann@example.com", "secret1");
		HermesDdsRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent captcha = shadowOf(activity).getNextStartedActivity();
		assertEquals(Captcha.class.getName(), captcha.getComponent().getClassName());
		// Only the address and passwords were typed, yet the nickname passed on is "ann", the part
		// of the address before '@'.
		assertEquals("ann", captcha.getStringExtra("nickName"));
		// mailedCode gives the code the rule recorded for that address; a non-null value shows the
		// registration reached the service.
		assertNotNull(m_hermes.mailedCode("ann@example.com"));
	}

	@Test
	public void sameAddressGoesToCaptchaOnlyWithItsOwnPassword() throws Exception {
		// An unconfirmed member with this same password already exists before the form is filled.
		m_hermes.member("ann@example.com", "secret1", "ann", false);
		s50_register_hermesdds again = register("ann@example.com", "secret1");
		HermesDdsRule.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(Captcha.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		s50_register_hermesdds other = register("ann@example.com", "another1");
		TextView error = other.findViewById(R.id.lblErrorMessage);
		HermesDdsRule.waitFor(() -> ErrorMapping.getErrorCodeString(other, "W00003").equals(error.getText().toString()));
		// Checked after the error has appeared, so the answer is in and nothing was started for
		// the wrong password.
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void theScreenGoesOnWhileHermesDdsIsSlowToAnswer() throws Exception {
		s50_register_hermesdds activity = form("ann@example.com", "secret1");
		// The form is filled first, so only the OK click is timed while the rule delays the
		// service.
		assertTrue(m_hermes.heldMillis(() -> activity.findViewById(R.id.butOK).performClick()) < 2000);
		TextView error = activity.findViewById(R.id.lblErrorMessage);
		HermesDdsRule.waitFor(() -> ErrorMapping.getErrorCodeString(activity, "E00002").equals(error.getText().toString())
				|| shadowOf(activity).peekNextStartedActivity() != null);
	}

	/**
	 * Fills address, password and its repeat, and ticks the agreement box. It stops short of OK so
	 * that one test can time the click itself.
	 */
	private s50_register_hermesdds form(String account, String password) {
		s50_register_hermesdds activity = Robolectric.buildActivity(s50_register_hermesdds.class).setup().get();
		((EditText) activity.findViewById(R.id.editInfo0)).setText(account);
		((EditText) activity.findViewById(R.id.editInfo2)).setText(password);
		((EditText) activity.findViewById(R.id.editInfo3)).setText(password);
		activity.findViewById(R.id.chkIAgree).performClick();
		return activity;
	}

	/**
	 * form plus the OK click; the result is awaited by the caller.
	 */
	private s50_register_hermesdds register(String account, String password) {
		s50_register_hermesdds activity = form(account, password);
		activity.findViewById(R.id.butOK).performClick();
		return activity;
	}
}
