/*
 * Drives the share-folder picker that UserSettingActivity opens for a gateway user. It builds a
 * small tree under the gateway folder, connects, and builds PathListActivity from the exact intent
 * UserSettingActivity started. It then taps rows and compares the listed names after each step.
 * The picker's result is fed back into UserSettingActivity, and the test checks the path field. A
 * second picker closed with Back must leave the field as it was.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import net.jaldanix.stubs.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a share folder for a new gateway user. */
@RunWith(RobolectricTestRunner.class)
public class PathListActivityTest extends GatewayTestBase {

	/**
	 * Joins each item's string form with a space and trims the trailing one. For items ".", "docs"
	 * and "music" this gives ". docs music"; an empty adapter gives "".
	 */
	private static String names(ListAdapter adapter) {
		String sz = "";
		for (int i = 0; i < adapter.getCount(); i++)
			sz += adapter.getItem(i) + " ";
		return sz.trim();
	}

	@Test
	public void browseSelectAndBack() throws Exception {
		new File(m_gatewayDir, "share/docs/sub").mkdirs();
		new File(m_gatewayDir, "share/music").mkdirs();
		// A plain file beside the two folders; the listing expected at the first assertion leaves
		// it out, so only folders are shown, with "." first.
		new File(m_gatewayDir, "share/z.txt").createNewFile();
		connect("User", "");
		UserSettingActivity user = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		EditText path = (EditText) user.findViewById(R.id.editText2);

		user.findViewById(R.id.but1).performClick();
		// The picker is built from the very intent UserSettingActivity started, so that
		// receiveResult later routes the picker's answer back against the same request.
		Intent intent = shadowOf(user).getNextStartedActivityForResult().intent;
		final PathListActivity picker = Robolectric.buildActivity(PathListActivity.class, intent).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.PL_List);
		assertEquals(". docs music", names(list.getAdapter()));
		// a folder the gateway fails to list leaves the list where it was, still taking taps
		m_gateway.stop();
		// Row 1 is "docs". With the gateway stopped, the query fails, the failure message appears,
		// and the rows stay ". docs music" for the taps that follow.
		shadowOf(list).performItemClick(1);
		HermesDdsRule.waitFor(() -> str(R.string.lblQueryFail).equals(latestMessage()));
		m_gateway = GatewayServer.start(m_gatewayDir, hermesDdsDir());
		// Traced after the restart: tapping row 1 ("docs") lists ". sub". Tapping row 1 ("sub"),
		// which is empty, lists ".". Tapping row 0 (".") goes back up to docs and lists ". sub"
		// again.
		String[] steps = { ". sub", ".", ". sub" };
		int[] rows = { 1, 1, 0 };
		for (int i = 0; i < 3; i++) {
			// Copied into a final local so the lambda waits for this round's expected names.
			final String szExpected = steps[i];
			shadowOf(list).performItemClick(rows[i]);
			HermesDdsRule.waitFor(() -> names(list.getAdapter()).equals(szExpected));
		}
		picker.findViewById(R.id.PL_Select).performClick();
		shadowOf(user).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Select is pressed while docs is open, so the field must hold the canonical share folder
		// plus "/docs".
		String szChosen = new File(m_gatewayDir, "share").getCanonicalPath() + "/docs";
		assertEquals(szChosen, path.getText().toString());

		user.findViewById(R.id.but1).performClick();
		intent = shadowOf(user).getNextStartedActivityForResult().intent;
		PathListActivity back = Robolectric.buildActivity(PathListActivity.class, intent).setup().get();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back answers with the four-letter text "null" under ReturnPath, not a missing extra.
		// Feeding that result back must still leave the earlier choice in the field.
		assertEquals("null", shadowOf(back).getResultIntent().getStringExtra("ReturnPath"));
		shadowOf(user).receiveResult(intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
		assertEquals(szChosen, path.getText().toString());
	}
}
