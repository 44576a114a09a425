/*
 * Exercises libUniFileTransfer directly against the running gateway. It covers the startup files,
 * LAN search, dropping repeated found servers, and adding, saving, reloading and removing users.
 * It also covers the user order returned when m_szOSType is "W" and the relaying of transfer
 * progress to a handler.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.SDK.libUniFileTransfer.JUserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK calls, LAN discovery and the SDK rules the gateway screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySdkTest extends GatewayTestBase {

	@Test
	public void initCopiesProxyConfigAndMakesLogFolder() {
		assertTrue(m_SDK.Init());
		assertTrue(new File(m_SDK.getFilesDir(), "HermesProxy.xml").isFile());
		assertTrue(new File(m_SDK.getExternalCacheDir(), "HermesProxyLog").isDirectory());
		// MD5Encode must give the 32 lowercase hex digits of the standard MD5 digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", m_SDK.MD5Encode("abc"));
	}

	@Test
	public void searchServerFindsTheGatewayOnce() throws Exception {
		wifiAtLoopback();
		assertEquals("127.0.0.1", m_SDK.GetLocalIP());
		assertEquals(1, m_SDK.SearchServer(m_SDK.GetLocalIP()));
		assertEquals("Office", m_SDK.m_ServerInfoArray.get(0).Name);
		assertEquals("6016", m_SDK.m_ServerInfoArray.get(0).Port);
	}

	@Test
	public void filterDropsRepeatsAndZeroAddress() {
		m_SDK.m_ServerInfoArray.add(new ServerInfo("127.0.0.1", "Office", "m1"));
		m_SDK.m_ServerInfoArray.add(new ServerInfo("127.0.0.1", "Office", "m1"));
		m_SDK.m_ServerInfoArray.add(new ServerInfo("0.0.0.0", "Home", "m2"));
		m_SDK.m_ServerInfoArray.add(new ServerInfo("127.0.0.1", "Home", "m3"));
		assertEquals(2, m_SDK.FilterServerInfoArray());
		assertEquals("Home", m_SDK.m_ServerInfoArray.get(1).Name);
	}

	@Test
	public void usersAreSavedListedAndRemoved() throws Exception {
		connect("User", "");
		m_SDK.AddUser("bob", "/s/bob", "pw", 1);
		m_SDK.AddUser("carol", "/s/carol", "", 2);
		assertEquals(0, m_SDK.SaveGWConfig());
		m_SDK.GetGWConfig();
		// Three users: the connected one first, then bob and carol in the order they were added.
		assertEquals(3, m_SDK.LoadUsersList());
		JUserItem bob = m_SDK.m_lstUsers.get(1);
		assertEquals("bob|/s/bob|" + m_SDK.MD5Encode("pw") + "|1",
				bob.m_szUserName + "|" + bob.m_szSharePath + "|" + bob.m_szPassword + "|" + bob.m_nRole);
		// DefaultSharePath is the canonical path of the share folder inside the gateway's data
		// folder.
		assertEquals(new File(m_gatewayDir, "share").getCanonicalPath(), m_SDK.DefaultSharePath);
		assertEquals(2, m_SDK.GetThisUserRole("carol"));
		assertEquals(-1, m_SDK.GetThisUserRole("dave"));

		// the role lookups leave the loaded list as it was
		m_SDK.RemoveUser(m_SDK.m_lstUsers.get(1));
		assertEquals(0, m_SDK.SaveGWConfig());
		m_SDK.GetGWConfig();
		// With bob removed and saved, the reload has two users and carol moves up to index 1.
		assertEquals(2, m_SDK.LoadUsersList());
		assertEquals("carol", m_SDK.m_lstUsers.get(1).m_szUserName);
	}

	@Test
	public void windowsGatewayGetsTheUsersInReverseOrder() {
		connect("User", "");
		m_SDK.AddUser("bob", "C:\\s\\bob", "pw", 0);
		// Set after AddUser but before the save. The reload then lists the added user ahead of the
		// connected one, which is the reverse of the order in the test above.
		m_SDK.m_szOSType = "W";
		assertEquals(0, m_SDK.SaveGWConfig());
		m_SDK.GetGWConfig();
		m_SDK.LoadUsersList();
		assertEquals("bob", m_SDK.m_lstUsers.get(0).m_szUserName);
		assertEquals("User", m_SDK.m_lstUsers.get(1).m_szUserName);
	}

	@Test
	public void transferMessageReachesTheHandler() {
		final List<String> messages = new ArrayList<String>();
		m_SDK.SetMessageHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.getData().getString("MESSAGE"));
			}
		});
		// The arguments 1, 2 and 50 come out as "50% (1/2)": the percentage first, then done over
		// total. This static call reaches whichever handler SetMessageHandle installed.
		libUniFileTransfer.stcFileTransferMessage("Upload", 1, 2, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Upload: 50% (1/2)]", messages.toString());
	}
}
