/*
 * Shares Ann's Office device from ShareDevice. The first test reaches the screen through
 * MainActivity: tap the device, dismiss the prompt, then menu item 1. It adds typed addresses
 * there: a malformed one brings no dialog, an unknown one brings W00006, and Bob brings
 * lblSucceed, after which his invitation list shows Ann. The second test has Bob and Zed accept
 * first and opens the screen with extras. It checks friends are listed by nickname, that OK with
 * none ticked says lblNoShare and with one ticked succeeds, and that a held service blocks neither
 * opening nor OK.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.jaldanix.WebServices.ErrorMapping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing a device. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest {

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Test
	public void sharesTheSelectedDeviceToATypedMemberAddress() throws Exception {
		m_hermes.member("ann@example.com", "secret1", "Ann", true);
		m_hermes.member("bob@example.com", "secret2", "Bob", true);
		// Registered but shared with no one, so the friend list below starts empty.
		m_hermes.device("ann@example.com", "secret1", "Office");
		HermesDdsRule.logIn("ann@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView devices = main.findViewById(R.id.listHermesDDS);
		HermesDdsRule.waitFor(() -> devices.getAdapter().getCount() == 1);
		// Tapping row 0 brings up a prompt; its negative button dismisses it. It is kept as ask so
		// a later step can tell that no new dialog came.
		devices.performItemClick(null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(main).clickMenuItem(1);
		ShareDevice activity = Robolectric.buildActivity(ShareDevice.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(0, ((ListView) activity.findViewById(R.id.listFriends)).getAdapter().getCount());

		add(activity, "not-an-address");
		// add idles the main looper, so any dialog would already be up; the latest is still the
		// dismissed prompt, so the malformed address raised none.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ErrorMapping.getErrorCodeString(activity, "W00006"), answer(() -> add(activity, "nobody@example.com")));
		assertEquals(activity.getString(R.string.lblSucceed), answer(() -> add(activity, "bob@example.com")));
		// Bob's first invitation carries the sharer's nickname, so the share by address reached
		// him.
		assertEquals("Ann", HermesDdsRule.call("HDInviteFriendList", "bob@example.com", "secret2")
				.getJSONArray("hdobj").getJSONObject(0).getString("nick_name"));
	}

	@Test
	public void sharesToTickedFriendsListedByNickname() throws Exception {
		m_hermes.member("ann@example.com", "secret1", "Ann", true);
		m_hermes.member("bob@example.com", "secret2", "Bob", true);
		// Zed's nickname "Amy" sorts before "Bob" though zed's address sorts after bob's, so the
		// order at the checks below shows sorting by nickname.
		m_hermes.member("zed@example.com", "secret3", "Amy", true);
		String office = m_hermes.device("ann@example.com", "secret1", "Office");
		HermesDdsRule.call("HDDeviceShare", "ann@example.com", "secret1", "device_id", office,
				"share_account", "bob@example.com,zed@example.com");
		// Each friend accepts the first invitation in its own list, passing its _id as roleOid.
		for (String[] friend : new String[][] { { "bob@example.com", "secret2" }, { "zed@example.com", "secret3" } })
			HermesDdsRule.call("HDInviteAccept", friend[0], friend[1], "roleOid", HermesDdsRule.call("HDInviteFriendList",
					friend[0], friend[1]).getJSONArray("hdobj").getJSONObject(0).getString("_id"));
		HermesDdsRule.logIn("ann@example.com", "secret1");
		Intent intent = new Intent().putExtra("deviceId", office).putExtra("HermesID", "ann@example.com");
		// the screen opens while HermesDDS is slow to answer
		assertTrue(m_hermes.heldMillis(() -> Robolectric.buildActivity(ShareDevice.class, intent).setup()) < 2000);
		ShareDevice activity = Robolectric.buildActivity(ShareDevice.class, intent).setup().get();
		ListView friends = activity.findViewById(R.id.listFriends);
		HermesDdsRule.waitFor(() -> friends.getAdapter().getCount() == 2);
		assertEquals("Amy", nickName(friends, 0));
		assertEquals("Bob", nickName(friends, 1));

		View ok = activity.findViewById(R.id.btn_OK);
		assertEquals(activity.getString(R.string.lblNoShare), answer(() -> ok.performClick()));
		// Position 1 is Bob's row by the order just checked; this ticks his box.
		friends.getAdapter().getView(1, null, friends).findViewById(R.id.chk_friend).performClick();
		assertEquals(activity.getString(R.string.lblSucceed), answer(() -> ok.performClick()));

		// and shares while HermesDDS is slow to answer
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A third OK with Bob still ticked, timed while the service is held. Then any new dialog
		// is accepted, whatever its text.
		assertTrue(m_hermes.heldMillis(() -> ok.performClick()) < 2000);
		HermesDdsRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	/**
	 * Types the address, presses add, and runs the main looper's pending work so that its effects
	 * are in place before the caller checks.
	 */
	private void add(ShareDevice activity, String address) {
		((EditText) activity.findViewById(R.id.txt_eMailAddress)).setText(address);
		activity.findViewById(R.id.btn_list_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog that the click brings up once its request is answered. */
	private static String answer(Runnable click) throws InterruptedException {
		// Remembers the current latest dialog and waits for a different one, so a dialog left from
		// an earlier step is not taken as this click's answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click.run();
		HermesDdsRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return message();
	}

	/**
	 * Builds the row afresh and reads its nickname label.
	 */
	private String nickName(ListView friends, int position) {
		return ((TextView) friends.getAdapter().getView(position, null, friends).findViewById(R.id.txt_FriendNickname)).getText().toString();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
