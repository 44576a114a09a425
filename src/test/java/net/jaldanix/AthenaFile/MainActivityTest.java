/*
 * Tests MainActivity's pages through clicks: the HermesDDS device list of a logged-in member,
 * gateways found on the LAN, and log out. A HermesDDS server runs through HermesDdsRule, and its
 * data folder is handed to the base class. A member login is simulated by writing the account to
 * the credential store before the activity starts. The private login helper plays the user through
 * the login dialog of row 0 and returns either the intent that was started or null after the
 * failure message. Work done in the background is awaited with HermesDdsRule.waitFor.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's HermesDDS page (sharing and opening devices), LAN page and log out (its history page: LocalFileSystemActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GatewayTestBase {
	/**
	 * The gateway's reply to a successful SubmitRequest, compared as exact text.
	 */
	private static final String OK = "<UniMSG><Result>OK</Result></UniMSG>";

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Override
	protected File hermesDdsDir() {
		return m_hermes.m_dataDir;
	}

	@Test
	public void listsTheMembersDevicesAndSharesTheSelectedOne() throws Exception {
		// Ann is confirmed and owns one device, Office, whose id the share intent must carry.
		m_hermes.member("ann@example.com", "secret1", "Ann", true);
		String office = m_hermes.device("ann@example.com", "secret1", "Office");
		HermesDdsRule.logIn("ann@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting with stored credentials puts the account into ATHENA_FILE_PREF under HERMESID.
		assertEquals("ann@example.com", main.getSharedPreferences("ATHENA_FILE_PREF", 0).getString("HERMESID", null));
		final ListView devices = main.findViewById(R.id.listHermesDDS);
		HermesDdsRule.waitFor(() -> devices.getAdapter().getCount() == 1);
		assertEquals("Office", ((DeviceItem) devices.getAdapter().getItem(0)).getDeviceName());

		// Menu item 1 is share; with no device picked it only shows a toast warning and starts
		// nothing.
		shadowOf(main).clickMenuItem(1);
		assertEquals(str(R.string.lblNoDeviceWarning), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		devices.performItemClick(null, 0, 0);
		shadowOf(main).clickMenuItem(1);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDevice.class.getName(), share.getComponent().getClassName());
		assertEquals(office, share.getStringExtra("deviceId"));
	}

	@Test
	public void findsTheGatewayOnceAndConnectsWithTheRightPassword() throws Exception {
		// The wait stops at the first row found, and the count is checked again to be exactly one
		// gateway.
		wifiAtLoopback();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rbByAutoDiscovery).performClick();
		final ListView gateways = main.findViewById(R.id.listAutoDiscovery);
		HermesDdsRule.waitFor(() -> gateways.getAdapter().getCount() > 0);
		assertEquals(1, gateways.getAdapter().getCount());

		// A wrong password gives null after the login-failed message; the right password, empty
		// here, opens LocalFileSystemActivity.
		assertNull(login(main, gateways, "bad"));
		Intent local = login(main, gateways, "");
		assertEquals(LocalFileSystemActivity.class.getName(), local.getComponent().getClassName());
		assertEquals("Office|6016", local.getStringExtra("DeviceName") + "|" + local.getStringExtra("ServerPort"));
		SharedPreferences pref = main.getSharedPreferences("ATHENA_FILE_PREF", 0);
		// A successful LAN login stores the device name and the gateway's address.
		assertEquals("Office|127.0.0.1", pref.getString("HERMESDEVICENAME", "") + "|" + pref.getString("SERVERIP", ""));
	}

	@Test
	public void opensAHermesDdsDeviceOnlyWhileItsGatewayHasHermesEnabled() throws Exception {
		m_hermes.member("ann@example.com", "secret1", "Ann", true);
		connect("User", "");
		// Enables Hermes on the gateway for Ann's account and the device name Office, through the
		// gateway's own request.
		assertEquals(OK, m_SDK.SubmitRequest("SaveHermesSetting", hermes("Y")));
		HermesDdsRule.logIn("ann@example.com", "secret1");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView devices = main.findViewById(R.id.listHermesDDS);
		HermesDdsRule.waitFor(() -> devices.getAdapter().getCount() == 1);

		assertNull(login(main, devices, "bad"));
		Intent intent = login(main, devices, "");
		// A login through HermesDDS passes an empty server port, unlike the LAN login's 6016, and
		// stores VIAIP as false.
		assertEquals("Office|", intent.getStringExtra("DeviceName") + "|" + intent.getStringExtra("ServerPort"));
		SharedPreferences pref = main.getSharedPreferences("ATHENA_FILE_PREF", 0);
		assertEquals("Office|false", pref.getString("HERMESDEVICENAME", "") + "|" + pref.getBoolean("VIAIP", true));
		new File(m_gatewayDir, "share/docs").mkdir();
		LocalFileSystemActivity local = Robolectric.buildActivity(LocalFileSystemActivity.class, intent).setup().get();
		HermesDdsRule.waitFor(() -> LocalFileSystemActivityTest.rows(local.findViewById(R.id.itemlist)).equals("..,docs"));
		// The options menu of a session opened through HermesDDS has no settings item.
		RoboMenu menu = new RoboMenu(local);
		local.onCreateOptionsMenu(menu);
		assertNull(menu.findMenuItem(str(R.string.lblMenuSetting)));

		connect("User", "");
		// With Hermes turned off on the gateway, the same row no longer logs in, even with the
		// right password.
		assertEquals(OK, m_SDK.SubmitRequest("SaveHermesSetting", hermes("N")));
		assertNull(login(main, devices, ""));
	}

	private static String hermes(String szEnable) {
		// The XML body for SaveHermesSetting carries the enable flag, Ann's account, her password
		// as MD5 through the app, the device Office and static port 0.
		return "<UniMSG><Hermes><Enable>" + szEnable + "</Enable><Account>ann@example.com</Account><Password>" + HermesDdsRule.md5("secret1")
				+ "</Password><DeviceName>Office</DeviceName><StaticPort>0</StaticPort></Hermes></UniMSG>";
	}

	/** Logs in to row 0 as User: the intent that opens its files, or null after the sLoginFailed alert. */
	private static Intent login(MainActivity main, ListView list, String szPwd) throws InterruptedException {
		list.performItemClick(null, 0, 0);
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.edtUserID)).setText("User");
		((EditText) ask.findViewById(R.id.edtPassword)).setText(szPwd);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends at either outcome: an activity started, or a new dialog in place of the
		// login dialog.
		HermesDdsRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != ask);
		if (shadowOf(main).peekNextStartedActivity() != null)
			return shadowOf(main).getNextStartedActivity();
		// Failure path: the latest message must be the login-failed text.
		assertEquals(str(R.string.sLoginFailed), latestMessage());
		return null;
	}

	@Test
	public void logOutReturnsToTheWelcomeChoices() {
		HermesDdsRule.logIn("ann@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 3 logs out; the activity finishes and starts the welcome screen.
		shadowOf(main).clickMenuItem(3);
		assertTrue(main.isFinishing());
		s10_welcome welcome = Robolectric.buildActivity(s10_welcome.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The welcome screen, whether opened from that intent or fresh, starts nothing else on its
		// own.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		s10_welcome next = Robolectric.buildActivity(s10_welcome.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivity());
	}
}
