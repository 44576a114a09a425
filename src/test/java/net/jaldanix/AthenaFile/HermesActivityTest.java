/*
 * Drives HermesActivity under Robolectric against a HermesDDS server that HermesDdsRule runs for
 * each test. Each test opens the screen, fills its fields and clicks its buttons. Work done in the
 * background reports back through the main looper, so HermesDdsRule.waitFor idles that looper
 * until the expected message, toast or dialog shows. The first test saves settings, searches
 * devices and reopens the screen to read back what was stored. The second swaps in canned replies
 * to see how the search reports them, and the third checks the orientation lock.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import net.jaldanix.WebServices.ErrorMapping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gateway's HermesDDS settings, for the member alice who has one device, "Laptop". */
@RunWith(RobolectricTestRunner.class)
public class HermesActivityTest extends GatewayTestBase {
	/**
	 * A fresh data folder and server for every test, stopped again after it.
	 */
	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	/**
	 * Gives the base class the data folder of the server this rule runs.
	 */
	@Override
	protected File hermesDdsDir() {
		return m_hermes.m_dataDir;
	}

	/**
	 * Each call builds a new instance and takes it through setup with an empty HermesID, so a
	 * second open shows what was stored, not the first screen's fields.
	 */
	private HermesActivity open() {
		return Robolectric.buildActivity(HermesActivity.class, new Intent(m_SDK, HermesActivity.class).putExtra("HermesID", "")).setup().get();
	}

	private static String text(HermesActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void saveStoresSettingsAndSearchListsDevices() throws Exception {
		// alice is registered and confirmed with the code mailed to her, and then her gateway
		// registers Laptop, so the search below has one device of hers to list.
		m_hermes.member("alice@example.com", "pw", "Alice", true);
		m_hermes.device("alice@example.com", "pw", "Laptop");
		connect("User", "");
		HermesActivity activity = open();
		CheckBox enable = (CheckBox) activity.findViewById(R.id.checkBox1);
		assertFalse(enable.isChecked());
		// The device-name field is filled before anything is saved, and it still holds the same
		// value after the reopen at the end.
		assertEquals("Office", text(activity, R.id.editText3));

		enable.setChecked(true);
		((EditText) activity.findViewById(R.id.editUserName2)).setText("alice@example.com");
		((EditText) activity.findViewById(R.id.editText2)).setText("pw");
		CheckBox staticPort = (CheckBox) activity.findViewById(R.id.chk_StaticPortEnable);
		staticPort.setChecked(true);
		((EditText) activity.findViewById(R.id.editText4)).setText("70000");
		activity.findViewById(R.id.button1).performClick();
		assertEquals(str(R.string.lblPortIsNotValid), latestMessage());

		// With the static port off, the bad number is not checked and the save goes through; it
		// finishes in the background, hence the wait.
		staticPort.setChecked(false);
		activity.findViewById(R.id.button1).performClick();
		HermesDdsRule.waitFor(() -> str(R.string.lblSaveHermessettingOKMessage).equals(latestMessage()));

		// The save's dialog is kept so the wait can tell the search's result dialog from it; the
		// progress dialog shown while searching is skipped as well.
		final AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		HermesDdsRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != saved
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The items of the choice dialog, in the text form Arrays.toString gives them.
		assertEquals("[Laptop, Office]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

		// A second instance reads back what the save stored: Hermes on, the account and the device
		// name.
		activity = open();
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
		assertEquals("alice@example.com", text(activity, R.id.editUserName2));
		assertEquals("Office", text(activity, R.id.editText3));
	}

	@Test
	public void searchTellsOfRepliesItCannotRead() throws Exception {
		// No member or device is set up here, and every reply that matters comes from the maps
		// given to answering.
		connect("User", "");
		HermesActivity activity = open();
		((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
		((EditText) activity.findViewById(R.id.editUserName2)).setText("alice@example.com");
		((EditText) activity.findViewById(R.id.editText2)).setText("pw");
		View search = activity.findViewById(R.id.btn_HDDSDevicesSearch);
		// A reply that carries only a return code, used as the account answer in the first and
		// third cases.
		String szAccount = "{\"return_code\":\"I00011\"}";
		// a device list without its devices: no device, instead of an empty choice
		try (AutoCloseable fake = m_hermes.answering(Map.of("QueryUserInfo", szAccount, "HDQueryDeviceList", "{\"return_code\":\"I00007\"}"))) {
			activity.onClick(search);
			HermesDdsRule.waitFor(() -> str(R.string.lblnoDeviceExist).equals(latestMessage()));
		}
		// a page that is no JSON object, for the account, then for the device list
		String szError = ErrorMapping.getErrorCodeString(activity, "E00002");
		// With an empty map, every API gets the HTML page, so the account query already fails and
		// the text ErrorMapping gives for E00002 shows as the first toast.
		try (AutoCloseable fake = m_hermes.answering(Map.of())) {
			activity.onClick(search);
			// shownToastCount counts every toast shown in this test so far.
			HermesDdsRule.waitFor(() -> ShadowToast.shownToastCount() == 1 && szError.equals(ShadowToast.getTextOfLatestToast()));
		}
		// Only the account query is answered now, so the device-list reply is the HTML page, and a
		// second toast follows; its text is not checked here.
		try (AutoCloseable fake = m_hermes.answering(Map.of("QueryUserInfo", szAccount))) {
			activity.onClick(search);
			HermesDdsRule.waitFor(() -> ShadowToast.shownToastCount() == 2);
		}
	}

	/**
	 * The land qualifier starts the activity in landscape.
	 */
	@Test
	@Config(qualifiers = "land")
	public void locksToTheOrientationItTurnedTo() {
		HermesActivity activity = open();
		// The change is handed over by hand with the current landscape configuration, and the
		// screen must then hold that orientation.
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
