/*
 * Drives the account list screen against a running gateway. It starts with one listed user, adds
 * one through UserSettingActivity and checks the saved gateway config, then has two additions
 * refused, and finally edits and deletes the added row. newUser clicks add, builds the activity
 * that click started, fills in name and password, selects radio2 and submits.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway's accounts listed, added, refused and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest extends GatewayTestBase {

	private UserSettingActivity newUser(AccountSetting accounts, String szName) throws Exception {
		accounts.findViewById(R.id.but_add).performClick();
		Intent intent = shadowOf(accounts).getNextStartedActivity();
		// Built from the exact intent AccountSetting started, so the user screen receives the same
		// extras as it would in the app.
		final UserSettingActivity user = Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();
		((EditText) user.findViewById(R.id.editText1)).setText(szName);
		((EditText) user.findViewById(R.id.editText3)).setText("pw");
		user.findViewById(R.id.radio2).performClick();
		user.findViewById(R.id.button1).performClick();
		return user;
	}

	@Test
	public void addRefuseAndDeleteUsers() throws Exception {
		connect("User", "");
		ActivityController<AccountSetting> controller = Robolectric.buildActivity(AccountSetting.class,
				new Intent(m_SDK, AccountSetting.class).putExtra("HermesID", "me@example.com").putExtra("UserID", "User")).setup();
		AccountSetting accounts = controller.get();
		ListView list = (ListView) accounts.findViewById(R.id.listview_user);
		assertEquals(1, list.getAdapter().getCount());

		final UserSettingActivity bob = newUser(accounts, "bob");
		// The save finishes asynchronously. The test polls until the user screen is finishing
		// before it reads the config back from the gateway.
		HermesDdsRule.waitFor(() -> bob.isFinishing());
		m_SDK.GetGWConfig();
		// The password is expected as the MD5 digest of "pw", and Role 1 is what the gateway keeps
		// for a user added with radio2 selected.
		assertTrue(m_SDK.m_szGWSetting.contains("<Account>bob</Account><SharePath>/home/FileSharePath</SharePath><Pwd>"
				+ m_SDK.MD5Encode("pw") + "</Pwd><Role>1</Role>"));
		// The list reaches two rows only after the activity is stopped and restarted, which makes
		// it read the users again.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());

		// An empty name and a repeated name are each refused with their own message. The message
		// is read from the latest alert dialog.
		newUser(accounts, "");
		assertEquals(str(R.string.lblUserNameIsNaMseeage), latestMessage());
		newUser(accounts, "bob");
		assertEquals(str(R.string.lblUserExistMseeage), latestMessage());

		// Row 1 is bob, because row 0 is the user connected at the start.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.User_Item_edit).performClick();
		assertEquals("me@example.com", shadowOf(accounts).getNextStartedActivity().getStringExtra("HermesID"));
		row.findViewById(R.id.User_Item_delete).performClick();
		// Deletion happens only after the confirmation dialog's positive button. Idling the main
		// looper lets the posted removal run before the count is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		m_SDK.GetGWConfig();
		assertFalse(m_SDK.m_szGWSetting.contains("bob"));
	}
}
