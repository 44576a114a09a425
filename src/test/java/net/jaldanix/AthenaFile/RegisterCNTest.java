/*
 * Fills the CN registration form twice. A three-letter password, typed the same in both fields,
 * shows the length error. "secret1" opens Captcha and leaves account and password in the default
 * shared preferences through SharedPreferencesCredentialStore.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The registration form (CN). */
@RunWith(RobolectricTestRunner.class)
public class RegisterCNTest {

	@Test
	public void shortPasswordIsRefusedAndGoodInputIsStoredForCaptcha() {
		RegisterCN activity = Robolectric.buildActivity(RegisterCN.class).setup().get();
		((EditText) activity.findViewById(R.id.txtHermesDDSIDReg)).setText("ann@example.com");
		// "abc" is refused by length alone, since both fields match.
		fill(activity, "abc");
		assertEquals(activity.getString(R.string.lblPasswordErrorLength),
				((TextView) activity.findViewById(R.id.lblErrorMessageReg)).getText().toString());

		fill(activity, "secret1");
		// getNextStartedActivity gives the earliest start not yet read. If the refused attempt had
		// started anything, this would not be Captcha.
		assertEquals(Captcha.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferencesCredentialStore store =
				SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(activity));
		assertEquals("ann@example.com", store.getAccount());
		assertEquals("secret1", store.getPassword());
	}

	/**
	 * Types the same password in both fields, so only its length decides the outcome, then presses
	 * the submit button; it does not wait for anything afterwards.
	 */
	private void fill(RegisterCN activity, String password) {
		((EditText) activity.findViewById(R.id.txtHermesDDSPwdReg)).setText(password);
		((EditText) activity.findViewById(R.id.txtHermesDDSPwdAGReg)).setText(password);
		activity.findViewById(R.id.butUseHermesDDSAuthReg).performClick();
	}
}
