package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the gateway's HermesDDS settings, for the member alice who has one device, "Laptop". */
@RunWith(RobolectricTestRunner.class)
public class HermesActivityTest extends GatewayTestBase {
	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Override
	protected File hermesDdsDir() {
		return m_hermes.m_dataDir;
	}

	private HermesActivity open() {
		return Robolectric.buildActivity(HermesActivity.class, new Intent(m_SDK, HermesActivity.class).putExtra("HermesID", "")).setup().get();
	}

	private static String text(HermesActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void saveStoresSettingsAndSearchListsDevices() throws Exception {
		m_hermes.member("alice@example.com", "pw", "Alice", true);
		m_hermes.device("alice@example.com", "pw", "Laptop");
		connect("User", "");
		HermesActivity activity = open();
		CheckBox enable = (CheckBox) activity.findViewById(R.id.checkBox1);
		assertFalse(enable.isChecked());
		assertEquals("Office", text(activity, R.id.editText3));

		enable.setChecked(true);
		((EditText) activity.findViewById(R.id.editUserName2)).setText("alice@example.com");
		((EditText) activity.findViewById(R.id.editText2)).setText("pw");
		CheckBox staticPort = (CheckBox) activity.findViewById(R.id.chk_StaticPortEnable);
		staticPort.setChecked(true);
		((EditText) activity.findViewById(R.id.editText4)).setText("70000");
		activity.findViewById(R.id.button1).performClick();
		assertEquals(str(R.string.lblPortIsNotValid), latestMessage());

		staticPort.setChecked(false);
		activity.findViewById(R.id.button1).performClick();
		HermesDdsRule.waitFor(() -> str(R.string.lblSaveHermessettingOKMessage).equals(latestMessage()));

		final AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		HermesDdsRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != saved
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("[Laptop, Office]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

		activity = open();
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
		assertEquals("alice@example.com", text(activity, R.id.editUserName2));
		assertEquals("Office", text(activity, R.id.editText3));
	}
}
