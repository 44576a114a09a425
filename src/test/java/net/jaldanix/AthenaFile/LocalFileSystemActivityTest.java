package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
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

/** J12: browsing the gateway's share; J13: the kept listings browsed offline from the main screen's history. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileSystemActivityTest extends GatewayTestBase {
	private LocalFileSystemActivity m_local;
	private ListView m_list;

	@Before
	public void openTheShare() throws Exception {
		File share = new File(m_gatewayDir, "share");
		new File(share, "docs").mkdir();
		Files.write(new File(share, "docs/a.txt").toPath(), new byte[1536]);
		Files.write(new File(share, "z.bin").toPath(), new byte[3]);
		assertEquals(0, m_SDK.LoginViaIP("127.0.0.1", GatewayServer.PORT, "User", ""));
		Intent intent = new Intent(m_SDK, LocalFileSystemActivity.class).putExtra("HermesID", "").putExtra("UserID", "User")
				.putExtra("UserPWD", "").putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", "6016").putExtra("DeviceName", "Office");
		m_local = Robolectric.buildActivity(LocalFileSystemActivity.class, intent).setup().get();
		m_list = m_local.findViewById(R.id.itemlist);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs,z.bin"));
	}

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
		m_list.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,a.txt"));
		assertEquals("1.50 Kb", ((FileItem) m_list.getAdapter().getItem(1)).getsize());
		assertEquals("/docs", ((TextView) m_local.findViewById(R.id.txtPath)).getText().toString());
		m_list.performItemClick(null, 0, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,docs,z.bin"));
	}

	@Test
	public void historyBrowsesTheKeptListingsWithoutTheGateway() throws Exception {
		m_list.performItemClick(null, 1, 0);
		HermesDdsRule.waitFor(() -> rows(m_list).equals("..,a.txt"));
		m_gateway.stop();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rbByHistory).performClick();
		ListView history = main.findViewById(R.id.listHistory);
		assertEquals(1, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = offline.findViewById(R.id.itemlist);
		assertEquals("..,docs,z.bin", rows(list));
		list.performItemClick(null, 1, 0);
		assertEquals("..,a.txt", rows(list));

		list.performItemClick(null, 1, 0);
		assertEquals(str(R.string.lblBrowerError), latestMessage());
		File copy = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + m_SDK.getPackageName() + "/OfflineTemp/Office[U]127.0.0.1[U]User/docs/a.txt");
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), new byte[1536]);
		list.performItemClick(null, 1, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(offline).getNextStartedActivity().getAction());
	}

	@Test
	public void settingsOpensSettingActivityForThisGateway() {
		shadowOf(m_local).clickMenuItem(1);
		Intent settings = shadowOf(m_local).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("User|127.0.0.1|6016", settings.getStringExtra("UserID") + "|" + settings.getStringExtra("ServerIP")
				+ "|" + settings.getStringExtra("ServerPort"));
	}
}
