/*
 * Runs LocalFileSystemActivity against the gateway from GatewayTestBase, whose share folder is
 * filled on disk before each test. Each test checks what the screen lists and what ends up on
 * disk. Every test starts from the root listing that openTheShare waits for. Rows are read from
 * the adapter's FileItems, and a file is ticked through the checkbox of a row built from that
 * adapter. Menu actions are fired by index through the activity's shadow. Their results come back
 * through the main looper, hence the HermesDdsRule.waitFor calls. The history test stops the
 * gateway and then browses through MainActivity and OfflineActivity.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.jaldanix.stubs.GatewayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing the gateway's share, opening, moving and deleting its files; the kept listings browsed offline from the main screen's history. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileSystemActivityTest extends GatewayTestBase {
	private LocalFileSystemActivity m_local;
	private ListView m_list;

	/**
	 * docs/a.txt gets 1536 bytes so that its size can be checked as "1.50 Kb", and z.bin gets 3
	 * bytes.
	 */
	@Before
	public void openTheShare() throws Exception {
		File share = new File(m_gatewayDir, "share");
		new File(share, "docs").mkdir();
		Files.write(new File(share, "docs/a.txt").toPath(), new byte[1536]);
		Files.write(new File(share, "z.bin").toPath(), new byte[3]);
		// The SDK login must return 0 before the screen opens; the intent carries the user,
		// address and port "6016" that the settings test reads back.
		assertEquals(0, m_SDK.LoginViaIP("127.0.0.1", GatewayServer.PORT, "User", ""));
		Intent intent = new Intent(m_SDK, LocalFileSystemActivity.class).putExtra("HermesID", "").putExtra("UserID", "User")
				.putExtra("UserPWD", "").putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", "6016").putExtra("DeviceName", "Office");
		m_local = Robolectric.buildActivity(LocalFileSystemActivity.class, intent).setup().get();
		m_list = m_local.findViewById(R.id.itemlist);
		// The first listing arrives in the background: the ".." row, then the folder, then the
		// file.
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs,z.bin"));
	}

	/**
	 * Joins the names of the adapter's items with commas; it gives "" while there is no adapter
	 * yet, so waitFor can poll it before the listing arrives.
	 */
	static String rows(ListView list) {
		ListAdapter a = list.getAdapter();
		String s = "";
		for (int i = 0; a != null && i < a.getCount(); i++)
			s += (i > 0 ? "," : "") + ((FileItem) a.getItem(i)).getname();
		return s;
	}

	@Test
	public void opensAFolderAndGoesBackUp() throws Exception {
		assertEquals("/", ((TextView) m_local.findViewById(R.id.txtPath)).getText().toString());
		// Row 1 is docs, and row 0, "..", later goes back up to "/".
		m_list.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,a.txt"));
		// 1536 bytes / 1024 = 1.5, shown with two decimals and a Kb unit.
		assertEquals("1.50 Kb", ((FileItem) m_list.getAdapter().getItem(1)).getsize());
		assertEquals("/docs", ((TextView) m_local.findViewById(R.id.txtPath)).getText().toString());
		m_list.performItemClick(null, 0, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs,z.bin"));
	}

	/**
	 * Builds a fresh row for nRow and checks its box; the adapter's checkbox listener marks the
	 * FileItem as selected.
	 */
	private void tick(int nRow) {
		((CheckBox) m_list.getAdapter().getView(nRow, null, m_list).findViewById(R.id.status)).setChecked(true);
	}

	@Test
	public void tappingAFileDownloadsItWithProgressAndOpensTheCopy() throws Exception {
		// The file gets known content so that the opened copy can be compared byte for byte.
		Files.write(new File(m_gatewayDir, "share/z.bin").toPath(), new byte[] { 1, 2, 3 });
		m_list.performItemClick(null, 2, 0);
		// The progress dialog is taken right after the tap, while the download is still running,
		// so its last message can be read after it closes.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		HermesDdsRule.waitFor(() -> shadowOf(m_local).peekNextStartedActivity() != null);
		// The final progress text shows 100%, with 3 of 3 bytes received, on the line after the
		// downloading label.
		assertEquals(str(R.string.txtDownloading) + "\nDownload: 100% (3/3)", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		Intent view = shadowOf(m_local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void moveTakesTheTickedFilesIntoTheFolderPicked() throws Exception {
		// Row 2 is z.bin, and menu item 2 opens the folder picker for the move.
		tick(2);
		shadowOf(m_local).clickMenuItem(2);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = picker.findViewById(R.id.Moveitemlist);
		// The picker keeps its own listing and path: into docs, back up, then into docs again, so
		// the target is the folder shown when OK is pressed.
		HermesDdsRule.waitFor(() -> rows(folders).equals("..,docs"));
		folders.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(folders).equals(".."));
		assertEquals("/docs", ((TextView) picker.findViewById(R.id.MovetxtPath)).getText().toString());
		folders.performItemClick(null, 0, 0);
		HermesDdsRule.waitFor(() -> rows(folders).equals("..,docs"));
		folders.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(folders).equals(".."));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the move, the main list reloads without z.bin and the file now sits in docs on
		// disk.
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs"));
		assertEquals(str(R.string.txtCutOK), latestMessage());
		assertTrue(new File(m_gatewayDir, "share/docs/z.bin").isFile());
	}

	@Test
	public void deleteAsksForTickedFilesConfirmsThemAndRemovesThem() throws Exception {
		// Menu item 3 is delete; with nothing ticked it only shows the no-selection message.
		shadowOf(m_local).clickMenuItem(3);
		assertEquals(str(R.string.lblNoSelectedFile), latestMessage());
		tick(2);
		shadowOf(m_local).clickMenuItem(3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		ListView listed = confirm.findViewById(R.id.deleteList);
		// The confirm dialog lists exactly the one ticked file, z.bin.
		assertEquals(1, listed.getAdapter().getCount());
		assertEquals("z.bin", ((footBarActionFileItem) listed.getAdapter().getItem(0)).getdeletename());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs"));
		assertEquals(str(R.string.txtDeleteOK), latestMessage());
		assertFalse(new File(m_gatewayDir, "share/z.bin").exists());
	}

	@Test
	public void aFileGoneFromTheGatewayFailsToDownloadAndToDelete() throws Exception {
		// The file is removed on disk only, so the screen still lists it and both actions reach
		// the gateway for a file that is gone.
		new File(m_gatewayDir, "share/z.bin").delete();
		m_list.performItemClick(null, 2, 0);
		HermesDdsRule.waitFor(() -> str(R.string.txtDownload_Failed_general).equals(latestMessage()));
		// No viewer is started after the failed download.
		assertNull(shadowOf(m_local).getNextStartedActivity());
		tick(2);
		shadowOf(m_local).clickMenuItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HermesDdsRule.waitFor(() -> str(R.string.txtDeleteFail).equals(latestMessage()));
	}

	@Test
	public void historyBrowsesTheKeptListingsWithoutTheGateway() throws Exception {
		// Opening docs and then a.txt is browsing that the history page later shows as its only
		// entry.
		m_list.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,a.txt"));
		m_list.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> shadowOf(m_local).getNextStartedActivity() != null);
		// From here on the gateway is down, so everything the offline screen shows must come from
		// what was kept.
		m_gateway.stop();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rbByHistory).performClick();
		ListView history = main.findViewById(R.id.listHistory);
		assertEquals(1, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = offline.findViewById(R.id.itemlist);
		assertEquals("..,docs,z.bin", rows(list));
		// z.bin was never opened, so tapping it offline gives the browse error instead of a
		// viewer.
		list.performItemClick(null, 2, 0);
		assertEquals(str(R.string.lblBrowerError), latestMessage());
		list.performItemClick(null, 1, 0);
		assertEquals("..,a.txt", rows(list));
		// a.txt, opened earlier, opens from its kept copy under OfflineTemp, in a folder named
		// from device, address and user joined by "[U]".
		list.performItemClick(null, 1, 0);
		Intent view = shadowOf(offline).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + m_SDK.getPackageName()
				+ "/OfflineTemp/Office[U]127.0.0.1[U]User/docs/a.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void settingsOpensSettingActivityForThisGateway() {
		// Menu item 1 opens the settings; the intent carries this screen's user, address and port
		// extras.
		shadowOf(m_local).clickMenuItem(1);
		Intent settings = shadowOf(m_local).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("User|127.0.0.1|6016", settings.getStringExtra("UserID") + "|" + settings.getStringExtra("ServerIP")
				+ "|" + settings.getStringExtra("ServerPort"));
	}
}
