// Stands in for the PC gateway (the file-sharing server the app manages), which can't be had here: TCP on
// 127.0.0.1:6016 for ShadowLibUniFileTransfer (one request per connection: "command\nuser\nMD5 password\n" then
// the XML; the reply follows until close; a Download reply is the file's length, a newline and its bytes) and UDP
// discovery on port 9539, answering only loopback senders. HermesLogin stands in for the HermesDDS relay's login.
// Its config (config.xml, the GetAFSSConfig reply) and its share folder live in the data folder it is given.
package net.jaldanix.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GatewayServer {
	public static final int PORT = 6016;
	private static final String MD5_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";
	static final String OK = "<UniMSG><Result>OK</Result></UniMSG>";
	private static final String FAIL = "<UniMSG><Result>Fail</Result></UniMSG>";

	private final File m_config;
	private final File m_share;
	private final File m_hermesDds;
	private ServerSocket m_tcp;
	private DatagramSocket m_udp;

	private GatewayServer(File dataDir, File hermesDdsDataDir) throws IOException {
		m_config = new File(dataDir, "config.xml");
		m_share = new File(dataDir, "share");
		m_hermesDds = hermesDdsDataDir;
		m_share.mkdirs();
		if (!m_config.exists()) {
			// a new gateway: one user "User" with no password sharing the share folder
			String szShare = m_share.getCanonicalPath();
			write("<UniMSG><Config><FileTransferSharePath>" + szShare + "</FileTransferSharePath>"
					+ "<Hermes><Enable>N</Enable><Account>someone@somewhere.com</Account><Password></Password>"
					+ "<DeviceName>Office</DeviceName><StaticPort>0</StaticPort></Hermes>"
					+ "<Users><Line><Account>User</Account><SharePath>" + szShare + "</SharePath><Pwd></Pwd><Role>0</Role></Line></Users>"
					+ "<Admin>" + MD5_EMPTY + "</Admin></Config></UniMSG>");
		}
	}

	public static GatewayServer start(File dataDir, File hermesDdsDataDir) {
		try {
			final GatewayServer g = new GatewayServer(dataDir, hermesDdsDataDir);
			g.m_tcp = new ServerSocket();
			g.m_tcp.setReuseAddress(true);
			g.m_tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
			// the wildcard, to hear the broadcast to 127.0.0.255
			g.m_udp = new DatagramSocket(9539);
			new Thread(new Runnable() {
				public void run() {
					g.serveTcp();
				}
			}, "GatewayServer-tcp").start();
			new Thread(new Runnable() {
				public void run() {
					g.serveUdp();
				}
			}, "GatewayServer-udp").start();
			return g;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		try {
			m_tcp.close();
		} catch (IOException e) {
		}
		m_udp.close();
	}

	private void serveTcp() {
		while (!m_tcp.isClosed()) {
			try (Socket s = m_tcp.accept()) {
				String[] req = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n", 4);
				if (req[0].equals("Download"))
					download(req[1], req[2], req[3], s.getOutputStream());
				else
					s.getOutputStream().write(handle(req[0], req[1], req[2], req[3]).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
			}
		}
	}

	private void serveUdp() {
		byte[] buf = new byte[256];
		while (!m_udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				m_udp.receive(p);
				if (p.getAddress().isLoopbackAddress()
						&& new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).equals("JALDANIX_UDP|DISCOVERY")) {
					byte[] r = ("<UniMSG><MsgType>30</MsgType><IP>127.0.0.1</IP><Port>" + PORT + "</Port><Name>Office</Name>"
							+ "<Status>Ready</Status><DeviceMaker>Jaldanix</DeviceMaker><ModelNumber>AFSS</ModelNumber>"
							+ "<MAC>00:00:00:00:00:01</MAC></UniMSG>").getBytes(StandardCharsets.UTF_8);
					m_udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
			}
		}
	}

	// The user's line of the config when the password matches, else null.
	private Element login(String szConfig, String szUser, String szMd5) throws Exception {
		Element user = null;
		NodeList lines = ((Element) parse(szConfig).getElementsByTagName("Users").item(0)).getElementsByTagName("Line");
		for (int i = 0; i < lines.getLength(); i++)
			if (text((Element) lines.item(i), "Account").equals(szUser))
				user = (Element) lines.item(i);
		if (user == null)
			return null;
		String szPwd = text(user, "Pwd");
		return szPwd.equals(szMd5) || (szPwd.isEmpty() && szMd5.equals(MD5_EMPTY)) ? user : null;
	}

	private String handle(String szCommand, String szUser, String szMd5, String szXML) throws Exception {
		String szConfig = read();
		Element user = login(szConfig, szUser, szMd5);
		if (user == null)
			return "";
		if (szCommand.equals("Login"))
			return OK;
		if (szCommand.equals("HermesLogin")) {
			Element hermes = (Element) parse(szConfig).getElementsByTagName("Hermes").item(0);
			return text(hermes, "Enable").equals("Y") && text(hermes, "DeviceName").equals(value(szXML, "DeviceName")) ? OK : FAIL;
		}
		if (szCommand.equals("GetGatewayType"))
			return "<UniMSG><OS>L</OS><OSLang>UTF-8</OSLang></UniMSG>";
		if (szCommand.equals("GetAFSSConfig"))
			return szConfig;
		if (szCommand.equals("GetServerFolderListByPath"))
			return list(text(user, "SharePath"), szXML);
		if (szCommand.equals("MoveFile")) {
			File src = resolve(text(user, "SharePath"), value(szXML, "SourcePath")), dir = resolve(text(user, "SharePath"), value(szXML, "TargetPath"));
			if (src == null || dir == null || !src.exists() || !dir.isDirectory() || dir.toPath().startsWith(src.toPath()))
				return FAIL;
			Files.move(src.toPath(), new File(dir, src.getName()).toPath());
			return OK;
		}
		if (szCommand.equals("DeleteFile")) {
			File f = resolve(text(user, "SharePath"), value(szXML, "Path"));
			if (f == null || !f.exists() || f.equals(resolve(text(user, "SharePath"), "\\")))
				return FAIL;
			try (Stream<Path> walk = Files.walk(f.toPath())) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			return f.exists() ? FAIL : OK;
		}
		if (szCommand.equals("SaveGeneralSettings"))
			return save(szConfig, szXML, "Users");
		if (szCommand.equals("SaveAdminPwd"))
			return save(szConfig, szXML, "Admin");
		if (szCommand.equals("SaveHermesSetting")) {
			String szRet = save(szConfig, szXML, "Hermes");
			Element hermes = (Element) parse(read()).getElementsByTagName("Hermes").item(0);
			if (szRet.equals(OK) && text(hermes, "Enable").equals("Y") && !text(hermes, "Password").isEmpty())
				HermesDdsServer.registerDevice(m_hermesDds, text(hermes, "Account"), text(hermes, "Password"), text(hermes, "DeviceName"));
			return szRet;
		}
		return FAIL;
	}

	// Sends the file of a "\a\b" path under the user's share as its length, a newline and its bytes.
	private void download(String szUser, String szMd5, String szXML, OutputStream out) throws Exception {
		Element user = login(read(), szUser, szMd5);
		File f = user == null ? null : resolve(text(user, "SharePath"), value(szXML, "SourcePath"));
		if (f == null || !f.isFile())
			return;
		out.write((f.length() + "\n").getBytes(StandardCharsets.UTF_8));
		Files.copy(f.toPath(), out);
	}

	// The file of a "\a\b" path under the user's share; null outside it, or outside this gateway's share folder.
	private File resolve(String szSharePath, String szPath) throws IOException {
		if (szPath == null)
			return null;
		File root = new File(szSharePath).getCanonicalFile();
		File f = new File(root, szPath.replace('\\', '/')).getCanonicalFile();
		return root.toPath().startsWith(m_share.getCanonicalFile().toPath()) && f.toPath().startsWith(root.toPath()) ? f : null;
	}

	// The text of <tag> in a request, or null (the SDK stand-in reads its requests the same way).
	static String value(String szXML, String szTag) {
		int nPos1 = szXML.indexOf("<" + szTag + ">"), nPos2 = szXML.indexOf("</" + szTag + ">");
		return nPos1 == -1 || nPos2 < nPos1 ? null : szXML.substring(nPos1 + szTag.length() + 2, nPos2);
	}

	// The folders and files of a "\a\b" path under the user's share.
	private String list(String szSharePath, String szXML) throws IOException {
		String szPath = value(szXML, "Path");
		File dir = resolve(szSharePath, szPath);
		if (dir == null || !dir.isDirectory())
			return FAIL;
		String[] names = dir.list();
		Arrays.sort(names);
		StringBuilder folders = new StringBuilder(), files = new StringBuilder();
		for (String name : names) {
			File f = new File(dir, name);
			if (f.isDirectory())
				folders.append("<Line>").append(name).append("</Line>");
			else
				files.append("<Line size=\"").append(f.length()).append("\">").append(name).append("</Line>");
		}
		return "<UniMSG><SourcePath>" + szPath + "</SourcePath><Folders>" + folders + "</Folders><Files>" + files + "</Files></UniMSG>";
	}

	// Stores the <tag> block that was sent in place of the config's own.
	private String save(String szConfig, String szXML, String szTag) throws IOException {
		int nPos1 = szXML.indexOf("<" + szTag + ">"), nPos2 = szXML.indexOf("</" + szTag + ">");
		try {
			parse(szXML);
		} catch (Exception e) {
			return FAIL;
		}
		if (nPos1 == -1 || nPos2 < nPos1)
			return FAIL;
		write(szConfig.substring(0, szConfig.indexOf("<" + szTag + ">")) + szXML.substring(nPos1, nPos2)
				+ szConfig.substring(szConfig.indexOf("</" + szTag + ">")));
		return OK;
	}

	private static Document parse(String szXML) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(szXML)));
	}

	private static String text(Element e, String szTag) {
		return e.getElementsByTagName(szTag).item(0).getTextContent();
	}

	private String read() throws IOException {
		return new String(Files.readAllBytes(m_config.toPath()), StandardCharsets.UTF_8);
	}

	private void write(String szConfig) throws IOException {
		Files.write(m_config.toPath(), szConfig.getBytes(StandardCharsets.UTF_8));
	}
}
