package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gateway settings menu logs in within its countdown. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends GatewayTestBase {

	/**
	 * The extras carry an empty HermesID, the user, the password under test, and the gateway's
	 * address and port as strings; m_SDK comes from GatewayTestBase.
	 */
	private SettingActivity start(String szPwd) {
		Intent intent = new Intent(m_SDK, SettingActivity.class).putExtra("HermesID", "").putExtra("UserID", "User")
				.putExtra("UserPWD", szPwd).putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", "6016");
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	@Test
	public void logsInAndShowsThreeEntriesEachOpeningItsScreen() {
		SettingActivity activity = start("");
		assertFalse(activity.isFinishing());
		GridView grid = (GridView) activity.findViewById(R.id.grid_setting);
		// Counts the grid's laid-out children, so all three entries are on screen after setup.
		assertEquals(3, grid.getChildCount());
		Class<?>[] screens = { ChangePassword.class, AccountSetting.class, HermesActivity.class };
		String[] names = { "Change Password", "Account Setting", "HermesDDS Settings" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.Setting_item_Name)).getText().toString());
			// Position and id are both i; the next started screen must be the one paired at the
			// same index.
			grid.performItemClick(grid.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void wrongPasswordClosesItWhenTheCountdownEnds() throws Exception {
		SettingActivity activity = start("wrong");
		// the countdown runs beside the screen, which opens at once
		assertFalse(activity.isFinishing());
		// Polled rather than asserted at once, since finishing happens only after the countdown.
		HermesDdsRule.waitFor(activity::isFinishing);
	}
}
