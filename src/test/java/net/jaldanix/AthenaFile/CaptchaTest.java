/*
 * Checks the code-confirmation screen for a member the rule sets up and logs in. A wrong code
 * produces the error toast. The code the rule recorded as mailed starts the login screen, carrying
 * the address and password from the starting intent.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Confirming the mailed code. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Test
	public void wrongCodeIsRefusedAndTheMailedOneOpensLoginFilledIn() throws Exception {
		m_hermes.member("ann@example.com", "secret1", "ann", false);
		HermesDdsRule.logIn("ann@example.com", "secret1");
		Intent intent = new Intent().putExtra("hermesID", "ann@example.com").putExtra("hermesPwd", "secret1")
				.putExtra("allName", "ann").putExtra("nickName", "ann");
		final Captcha activity = Robolectric.buildActivity(Captcha.class, intent).setup().get();
		EditText code = activity.findViewById(R.id.textCaptcha);

		code.setText("000000");
		activity.findViewById(R.id.butOKChp).performClick();
		// The code is checked asynchronously, so the test polls until some toast exists before
		// comparing its text.
		HermesDdsRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.lblCaptchaError), ShadowToast.getTextOfLatestToast());

		code.setText(m_hermes.mailedCode("ann@example.com"));
		activity.findViewById(R.id.butOKChp).performClick();
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the started intent, because a lambda may
		// capture only effectively final locals.
		HermesDdsRule.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// The next screen is identified by its class name, and its extras must pass the address
		// and password through unchanged.
		assertEquals(s20_login_hermesdds.class.getName(), next[0].getComponent().getClassName());
		assertEquals("ann@example.com", next[0].getStringExtra("hermesID"));
		assertEquals("secret1", next[0].getStringExtra("hermesPwd"));
	}
}
