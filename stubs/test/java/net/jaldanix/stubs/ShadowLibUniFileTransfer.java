// Stands in for the native SDK libraries (gnustl_shared, HermesProxy, HermesSDK, HMProxyInterface,
// UniFileTransfer) behind net.jaldanix.SDK.libUniFileTransfer: a Robolectric shadow implementing the natives
// the app calls. It talks to GatewayServer over loopback, one TCP connection per request: it sends
// "command\nuser\nMD5 password\n" and the XML, then reads the reply until the gateway closes. LoginViaHermes
// stands in for the HermesDDS relay too: it reaches the gateway stand-in on loopback and asks it for the device
// by name; after that the calls go there as after LoginViaIP.
package net.jaldanix.stubs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jaldanix.SDK.libUniFileTransfer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(libUniFileTransfer.class)
public class ShadowLibUniFileTransfer extends ShadowApplication {
	private String m_szHost;
	private int m_nPort;
	private String m_szUser;
	private String m_szPwdMd5;
	private volatile Socket m_transfer;

	@Implementation
	protected int StartHermes(String szAppPath, String szLogPath, String szHost, int nPort) {
		return new File(szAppPath, "HermesProxy.xml").isFile() && new File(szLogPath).isDirectory() ? 0 : -1;
	}

	@Implementation
	protected boolean Init(Object obj) {
		return true;
	}

	@Implementation
	protected String MD5Encode(String szText) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(szText.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 0 when the gateway takes the user, -1 when it refuses him, -2 when it can't be reached. */
	@Implementation
	protected int LoginViaIP(String szServer, int nPort, String szUser, String szPassword) {
		String szRet = login(szServer, nPort, "Login", szUser, szPassword, "");
		return szRet == null ? -2 : szRet.equals(GatewayServer.OK) ? 0 : -1;
	}

	/** True when the gateway whose HermesDDS device is szServer (enabled there) takes the user szUserName. */
	@Implementation
	protected boolean LoginViaHermes(String szServer, String szUser, int nUserRole, String szUserName, String szPassword,
			String szClientType, String szClientVersion, String szClientName) {
		return GatewayServer.OK.equals(login(InetAddress.getLoopbackAddress().getHostAddress(), GatewayServer.PORT, "HermesLogin", szUserName, szPassword,
				"<UniMSG><DeviceName>" + szServer + "</DeviceName></UniMSG>"));
	}

	private String login(String szServer, int nPort, String szCommand, String szUser, String szPassword, String szXML) {
		m_szHost = null;
		String szMd5 = MD5Encode(szPassword);
		String szRet = send(szServer, nPort, szCommand, szUser, szMd5, szXML);
		if (GatewayServer.OK.equals(szRet)) {
			m_szHost = szServer;
			m_nPort = nPort;
			m_szUser = szUser;
			m_szPwdMd5 = szMd5;
		}
		return szRet;
	}

	@Implementation
	protected String SubmitRequest(String szCommand, String szXML) {
		if (m_szHost == null)
			return "";
		String szRet = send(m_szHost, m_nPort, szCommand, m_szUser, m_szPwdMd5, szXML);
		return szRet == null ? "" : szRet;
	}

	/** Download: copies the gateway's SourcePath into the local folder TargetPath, reporting progress; true when whole. */
	@Implementation
	protected boolean SubmitAction(String szCommand, String szXML) {
		String szSource = GatewayServer.value(szXML, "SourcePath"), szTarget = GatewayServer.value(szXML, "TargetPath");
		if (m_szHost == null || szSource == null || szTarget == null)
			return false;
		File file = new File(szTarget, szSource.substring(szSource.lastIndexOf('\\') + 1));
		File part = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		try (Socket s = open(m_szHost, m_nPort, szCommand, m_szUser, m_szPwdMd5, szXML);
				InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = new FileOutputStream(part)) {
			m_transfer = s;
			String szLength = "";
			for (int c; (c = in.read()) != '\n'; szLength += (char) c)
				if (c == -1)
					return false;
			long nTotal = Long.parseLong(szLength), nCurrent = 0;
			byte[] buf = new byte[8192];
			for (int n; nCurrent < nTotal && (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
				nCurrent += n;
				libUniFileTransfer.stcFileTransferMessage(szCommand, (int) nCurrent, (int) nTotal, (int) (nCurrent * 100 / nTotal));
			}
			out.close();
			return nCurrent == nTotal && part.renameTo(file);
		} catch (IOException | RuntimeException e) {
			return false;
		} finally {
			m_transfer = null;
			part.delete();
		}
	}

	/** Stops the running SubmitAction, which then returns false. */
	@Implementation
	protected void BreakFiletransfer() {
		Socket s = m_transfer;
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	private static String send(String szServer, int nPort, String szCommand, String szUser, String szMd5, String szXML) {
		try (Socket s = open(szServer, nPort, szCommand, szUser, szMd5, szXML)) {
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	// Connects and sends the request; loopback only: nothing leaves this machine.
	private static Socket open(String szServer, int nPort, String szCommand, String szUser, String szMd5, String szXML) throws IOException {
		if (!InetAddress.getByName(szServer).isLoopbackAddress())
			throw new IOException("not on this machine: " + szServer);
		Socket s = new Socket(szServer, nPort);
		s.setSoTimeout(10000);
		s.getOutputStream().write((szCommand + "\n" + szUser + "\n" + szMd5 + "\n" + szXML).getBytes(StandardCharsets.UTF_8));
		s.shutdownOutput();
		return s;
	}
}
