/*
 * Bob gets two invitations, one device shared by Ann and one by Cid, each through a direct
 * HDDeviceShare call. He opens the invitation screen from MainActivity's menu item 2, accepts
 * Ann's and refuses Cid's. Both rows must then be disabled and greyed. A fresh MainActivity must
 * list only Ann's Office device. A second test, with no HermesDDS ID stored, expects no adapter
 * and the nothing-to-accept title on Refresh.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Answering invitations. */
@RunWith(RobolectricTestRunner.class)
public class S90AcceptFriendTest {

	@Rule
	public HermesDdsRule m_hermes = new HermesDdsRule();

	@Test
	public void acceptedInvitationBringsTheDeviceAndRefusedOneDoesNot() throws Exception {
		m_hermes.member("ann@example.com", "secret1", "Ann", true);
		m_hermes.member("cid@example.com", "secret3", "Cid", true);
		m_hermes.member("bob@example.com", "secret2", "Bob", true);
		// Ann shares the device the rule registers as "Office" with Bob; this is the invitation he
		// accepts below.
		HermesDdsRule.call("HDDeviceShare", "ann@example.com", "secret1",
				"device_id", m_hermes.device("ann@example.com", "secret1", "Office"), "share_account", "bob@example.com");
		HermesDdsRule.call("HDDeviceShare", "cid@example.com", "secret3",
				"device_id", m_hermes.device("cid@example.com", "secret3", "Lab"), "share_account", "bob@example.com");
		// Bob logs in before any screen is built, so the lists below are his invitations and
		// devices.
		HermesDdsRule.logIn("bob@example.com", "secret2");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 2 starts the invitation screen; its intent is used to build s90_accept_friend.
		shadowOf(main).clickMenuItem(2);
		s90_accept_friend activity = Robolectric.buildActivity(s90_accept_friend.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = activity.findViewById(R.id.listHermesDDS);
		// One row per invitation: Ann's and Cid's.
		assertEquals(2, list.getAdapter().getCount());
		View ann = answer(list, "ann@example.com", R.id.acceptBtn);
		View cid = answer(list, "cid@example.com", R.id.refuseBtn);
		// Accepted and refused rows end in the same state: both buttons off and the address in
		// darker_gray.
		for (View row : new View[] { ann, cid }) {
			assertFalse(row.findViewById(R.id.acceptBtn).isEnabled());
			assertFalse(row.findViewById(R.id.refuseBtn).isEnabled());
			assertEquals(activity.getResources().getColor(android.R.color.darker_gray),
					((TextView) row.findViewById(R.id.InviteEmail)).getCurrentTextColor());
		}

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView devices = again.findViewById(R.id.listHermesDDS);
		// The device list loads later, so the test waits for rows before checking the count; Cid's
		// refused Lab device must not be among them.
		HermesDdsRule.waitFor(() -> devices.getAdapter().getCount() > 0);
		assertEquals(1, devices.getAdapter().getCount());
		DeviceItem office = (DeviceItem) devices.getAdapter().getItem(0);
		assertEquals("Office", office.getDeviceName());
		assertEquals("ann@example.com", office.getOwner());
	}

	@Test
	public void withNoStoredHermesIdNothingLoadsAndRefreshSaysSo() {
		s90_accept_friend activity = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		// With nothing stored, the list is left without an adapter at all.
		assertNull(((ListView) activity.findViewById(R.id.listHermesDDS)).getAdapter());
		activity.findViewById(R.id.butRefresh).performClick();
		assertEquals(activity.getString(R.string.lblTitleNothingToAccept),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Presses the button on the row of the inviter; gives the row. */
	private View answer(ListView list, String inviter, int button) {
		// Builds each row afresh with getView(i, null, list), finds the one whose address matches,
		// and clicks the given button there. That same row object is what the caller later checks.
		// If no row matches, it fails with the address as message.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.InviteEmail)).getText().toString().equals(inviter)) {
				row.findViewById(button).performClick();
				return row;
			}
		}
		throw new AssertionError(inviter);
	}
}
