/*
 * Presses the welcome screen's Facebook button with the account set per test and checks the
 * outcome. signIn clicks, drains the main looper and requires the progress dialog to be closed
 * again before anything else is examined. A "name|address" account is greeted and carries the
 * address and first name into registration; an empty one fails and starts nothing.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in with Facebook from the welcome screen (account from the facebook.account run setting). */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	@After
	public void forgetAccount() {
		// System properties outlive a single test, so clearing this keeps one test's account from
		// reaching the next.
		System.clearProperty("facebook.account");
	}

	private s10_welcome signIn(String account) {
		System.setProperty("facebook.account", account);
		s10_welcome a = Robolectric.buildActivity(s10_welcome.class).setup().get();
		a.findViewById(R.id.butUseFacebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both outcomes must close the progress dialog, so the check sits in the shared helper.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	@Test
	public void accountIsGreetedAndRegistersWithItsAddressAndName() {
		s10_welcome a = signIn("Ann Lee|ann@example.org");
		assertEquals(a.getString(R.string.lblFacebookLoginOK) + " Ann Lee!", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The registration screen is built from the intent the welcome screen started, so the
		// fields show what was handed over.
		s50_register_hermesdds s50 = Robolectric.buildActivity(s50_register_hermesdds.class, intent).setup().stop().get();
		assertEquals("ann@example.org", ((EditText) s50.findViewById(R.id.editInfo0)).getText().toString());
		// Only the first word of the display name reaches this field: "Ann Lee" becomes "Ann".
		assertEquals("Ann", ((EditText) s50.findViewById(R.id.editInfo1)).getText().toString());
	}

	@Test
	public void noAccountFailsAndClosesTheProgressDialog() {
		s10_welcome a = signIn("");
		assertEquals(a.getString(R.string.lblFacebookLoginFailed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
