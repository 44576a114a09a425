/*
 * Checks the admin password screen on a connected gateway. Two entries that differ only in letter
 * case are refused. Equal entries report success and leave the MD5 digest of the new password in
 * the gateway's Admin element.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Changing the gateway's admin password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends GatewayTestBase {

	@Test
	public void mismatchIsRefusedAndMatchIsStored() {
		connect("User", "");
		ChangePassword activity = Robolectric.buildActivity(ChangePassword.class,
				new Intent(m_SDK, ChangePassword.class).putExtra("HermesID", "")).setup().get();
		EditText pwd = (EditText) activity.findViewById(R.id.New_Pwd);
		EditText confirm = (EditText) activity.findViewById(R.id.Confirm_Pwd);

		pwd.setText("secret");
		// Only the case of the last letter differs, so the comparison must be case sensitive for
		// this pair to be refused.
		confirm.setText("secreT");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(str(R.string.lblPDErrorMessage), latestMessage());

		confirm.setText("secret");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(str(R.string.lblPDChangeOKMessage), latestMessage());
		// Fetched afresh so the assertion sees what the gateway stored, not a copy held by the
		// screen.
		m_SDK.GetGWConfig();
		assertTrue(m_SDK.m_szGWSetting.contains("<Admin>" + m_SDK.MD5Encode("secret") + "</Admin>"));
	}
}
