package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.stubs.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts a new gateway stand-in (data in a fresh folder under stubs.data) around each test of the gateway screens. */
public abstract class GatewayTestBase {
	protected File m_gatewayDir;
	protected GatewayServer m_gateway;
	protected libUniFileTransfer m_SDK;

	static File newDataDir(String szName) throws IOException {
		File root = new File(System.getProperty("stubs.data", "target/stubs-data"));
		root.mkdirs();
		return Files.createTempDirectory(root.toPath(), szName).toFile();
	}

	/** Where the gateway registers its device with HermesDDS. */
	protected File hermesDdsDir() throws IOException {
		return newDataDir("hermesdds");
	}

	@Before
	public void startGateway() throws Exception {
		m_gatewayDir = newDataDir("gateway");
		m_gateway = GatewayServer.start(m_gatewayDir, hermesDdsDir());
		m_SDK = (libUniFileTransfer) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopGateway() {
		m_gateway.stop();
	}

	/** Leaves the SDK as SettingActivity does: logged in, gateway type, config and users read, the share's root listed. */
	protected void connect(String szUser, String szPwd) {
		assertEquals(0, m_SDK.LoginViaIP("127.0.0.1", GatewayServer.PORT, szUser, szPwd));
		m_SDK.GetGWType();
		m_SDK.GetGWConfig();
		m_SDK.LoadUsersList();
		m_SDK.DefaultShareFolder = m_SDK.SubmitRequest("GetServerFolderListByPath", "<UniMSG><Path>\\</Path></UniMSG>");
	}

	/** Robolectric's Wi-Fi at 127.0.0.1 (with its DHCP info), as a run needs before SearchServer or GetLocalIP. */
	protected void wifiAtLoopback() throws IOException {
		WifiManager wifi = (WifiManager) m_SDK.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x00ffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
