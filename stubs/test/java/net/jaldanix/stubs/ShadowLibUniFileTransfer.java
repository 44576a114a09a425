// Stands in for the native SDK libraries (gnustl_shared, HermesProxy, HermesSDK, HMProxyInterface,
// UniFileTransfer) behind net.jaldanix.SDK.libUniFileTransfer: a Robolectric shadow implementing the natives
// the app calls. It talks to GatewayServer over loopback, one TCP connection per request: it sends
// "command\nuser\nMD5 password\n" and the XML, then reads the reply until the gateway closes.
package net.jaldanix.stubs;

import java.io.File;
import java.io.IOException;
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
		m_szHost = null;
		String szMd5 = MD5Encode(szPassword);
		String szRet = send(szServer, nPort, "Login", szUser, szMd5, "");
		if (szRet == null)
			return -2;
		if (!szRet.equals("<UniMSG><Result>OK</Result></UniMSG>"))
			return -1;
		m_szHost = szServer;
		m_nPort = nPort;
		m_szUser = szUser;
		m_szPwdMd5 = szMd5;
		return 0;
	}

	@Implementation
	protected String SubmitRequest(String szCommand, String szXML) {
		if (m_szHost == null)
			return "";
		String szRet = send(m_szHost, m_nPort, szCommand, m_szUser, m_szPwdMd5, szXML);
		return szRet == null ? "" : szRet;
	}

	private static String send(String szServer, int nPort, String szCommand, String szUser, String szMd5, String szXML) {
		try {
			// loopback only: nothing leaves this machine
			if (!InetAddress.getByName(szServer).isLoopbackAddress())
				return null;
			try (Socket s = new Socket(szServer, nPort)) {
				s.setSoTimeout(10000);
				s.getOutputStream().write((szCommand + "\n" + szUser + "\n" + szMd5 + "\n" + szXML).getBytes(StandardCharsets.UTF_8));
				s.shutdownOutput();
				return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}
}
