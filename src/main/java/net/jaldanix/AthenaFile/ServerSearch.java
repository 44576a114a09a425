/*
 * Finds servers on the local network by UDP broadcast. SearchServer sends a fixed discovery string
 * to the /24 broadcast address of the given host IP on each configured port. It collects every
 * reply framed as a UniMSG element into one Data document. That document is parsed with
 * ServerInfoContentHandler, which appends ServerInfo records to m_pMain.m_ServerInfoArray. The
 * method returns whatever m_pMain.FilterServerInfoArray() reports. A Wi-Fi multicast lock is held
 * while packets are exchanged so broadcast replies reach the app. The socket, packet and result
 * fields are static, so every instance shares them.
 */
package net.jaldanix.AthenaFile;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.SDK.libUniFileTransfer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ServerSearch {
	private static InetAddress address;
	private static byte[] data;
	private static byte[] recvData;
	private static DatagramSocket sock = null;
	private static DatagramPacket m_DataPack = null;
	private static DatagramPacket recvPacket = null;
	/**
	 * Destination ports; each is probed in turn with its own socket.
	 */
	private static int m_nPort[] = {9539};
	/**
	 * Receive timeout in milliseconds for each single receive call.
	 */
	private static int m_nTimeout = 200;
	public static String m_strSearchCode = "30";
	/**
	 * Accumulates accepted replies between an opening and a closing Data tag.
	 */
	private static String m_strRet = "<Data>";

	private static String tag = "SERVERSEARCH";
	private static boolean finished = false;
	private static int m_nFound = 0;
	public libUniFileTransfer m_pMain = null;

	public int SearchServer(InetAddress addressBroad, String strHostIP) {
		int nRet = 0;
		Log.i("SearchServer","started");
		// Without an owner there is nowhere to log or store results, so nothing is sent and 0 is
		// returned.
		if (m_pMain == null) {
			nRet = 0;
			return nRet;
		}
		String strSendAP;
		// The lock is kept on m_pMain so the release after the exchange can find it; with no Wi-Fi
		// manager, no lock is taken.
		if (m_pMain.m_pWifiManager != null) {
			m_pMain.m_pmcLock = m_pMain.m_pWifiManager.createMulticastLock("AFSS_Discovery");
			m_pMain.m_pmcLock.acquire();
			Log.i("", "mclock=" + m_pMain.m_pmcLock);
		} else
			Log.i("", "mclock=(no wifi?)");
		m_strRet = "<Data>";
		strSendAP = "JALDANIX_UDP|DISCOVERY";

		int iPort = 0;
		boolean isReceiveData = false;
		int i = 0;
		int nCount = 0;
		String strtempMsg = "";

		Log.i("","strHostIP="+strHostIP);
		// The host IP must have at least three dot-separated numeric parts. Otherwise the index or
		// Integer.parseInt throws here, outside the try blocks, so the exception reaches the
		// caller.
		String ip[]=strHostIP.split("\\.");
		// broadcast address of the host's /24 subnet
		byte[] quads = new byte[4];
		// Octets above 127 wrap to negative bytes, for example 200 becomes -56, and getByAddress
		// reads them back as the same unsigned octet.
		quads[0] = (byte) Integer.parseInt(ip[0]);
		quads[1] = (byte) Integer.parseInt(ip[1]);
		quads[2] = (byte) Integer.parseInt(ip[2]);
		quads[3] = (byte) 255;
		try {
			address = InetAddress.getByAddress(quads);
		} catch (Exception e) {
		}
		Log.i("","broadcast address="+address);
		try {
			for (iPort = 0; iPort < m_nPort.length; iPort++) {
				Log.i("","port="+m_nPort[iPort]);
				// Port 0 binds an ephemeral local port; replies are addressed back to it.
				sock = new DatagramSocket(0);
				sock.setBroadcast(true);
				sock.setSoTimeout(m_nTimeout);
				m_DataPack = new DatagramPacket(strSendAP.getBytes(),
						strSendAP.getBytes().length, address, m_nPort[iPort]);
				// Three sends per port, each followed by ten receive attempts of up to 200 ms, so
				// one port can take about 3 × 10 × 0.2 = 6 seconds when no server answers.
				for (i = 0; i < 3; i++) {
					sock.send(m_DataPack);
					Log.i("","Send UDP: "+(i+1));
					// ----Receive
					for (nCount = 0; nCount < 10; nCount++) {
						try {
							// A fresh 2048-byte buffer per receive; a longer datagram is cut to
							// 2048 bytes by DatagramPacket.
							data = new byte[2048];
							recvPacket = new DatagramPacket(data, data.length);
							sock.receive(recvPacket);
							Log.i("","Receive UDP: 0-"+(nCount+1));
							recvData = new byte[2048];
							// getData returns the whole 2048-byte array, so unused trailing zero
							// bytes are carried along and removed by the replace below.
							recvData = recvPacket.getData();
							// Decodes with the owner's configured encoding and re-encodes to
							// UTF-8, so the XML parser sees one known encoding.
							byte[] fullByte = new String(recvData,m_pMain.m_strEncodetype).getBytes("UTF-8");
							strtempMsg = new String(fullByte).replace("\0", "");
							if (strtempMsg != null) {
								isReceiveData = true;
							} else {
								isReceiveData = false;
							}
							Log.i("","isReceiveData="+isReceiveData+", strtempMsg=["+strtempMsg+"]");
						} catch (SocketTimeoutException se) {
							Log.i("","Receive UDP: 0-"+(nCount+1)+" (timeout)");
							isReceiveData = false;
							Log.i("", "Socket receive time out :" + se.getMessage());
						} 
						finally {
							// Runs after a reply or a timeout. A timeout does not end the loop, so
							// all ten receive slots are tried after every send.
							if (isReceiveData) {
								// Only a datagram that is exactly one UniMSG element is appended;
								// anything else is dropped.
								if (strtempMsg.startsWith("<UniMSG>") && strtempMsg.endsWith("</UniMSG>")) {
									m_strRet = m_strRet + strtempMsg;
									m_nFound += 1 ;
								}
							} else {
								Log.i("","nothing received, strtempMsg=" + strtempMsg);
							}
							data = null;
							recvPacket = null;
							recvData = null;
						}

						strtempMsg = null;

					}// for

				}
				if (sock != null) {
					sock.close();
				}
				sock = null;

			}
			
		} catch (SocketException s) {
			m_pMain.appendLog(s.getMessage());
			Log.e(tag, "SocketException :" + s.getMessage());
		} catch (UnknownHostException u) {
			m_pMain.appendLog(u.getMessage());
			Log.e(tag, "UnknownHostException :" + u.getMessage());
		} catch (IOException e) {
			m_pMain.appendLog(e.getMessage());
			Log.e(tag, "IOException :" + e.getMessage());
		} finally {
			// Closes the wrapper even after an error or with no replies. The empty result
			// "<Data></Data>" is then skipped by the check before parsing.
			m_strRet = m_strRet + "</Data>";
			m_pMain.appendLog("\nReceived : " + m_strRet);
			Log.i(tag, "Discovery result: m_strRet=" + m_strRet);
			if (sock != null) {
				sock.close();
			}
			sock = null;
			data = null;
			m_DataPack = null;
			Log.i(tag, "Release udp socket");
		}

		// The lock is released only if it is actually held, which also covers the case where none
		// was created.
		if (m_pMain.m_pmcLock != null && m_pMain.m_pmcLock.isHeld()) {
			m_pMain.m_pmcLock.release();
			Log.i(tag, "mcLock.released(), " + m_pMain.m_pmcLock);
		}

		Log.i("","To phase XML, m_strRet=" + m_strRet);
		// The parser runs only when at least one UniMSG reply was kept.
		if (m_strRet.compareTo("<Data></Data>") != 0 && m_strRet.contains("UniMSG")) {
			try {
				SAXParserFactory fac = SAXParserFactory.newInstance();
				fac.setNamespaceAware(false);
				fac.setValidating(false);
				SAXParser parser = fac.newSAXParser();
				XMLReader rd = parser.getXMLReader();
				// never resolve external entities from received data
				rd.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// 設置解析時所需要的參數.
				ServerInfoContentHandler contentHandler = new ServerInfoContentHandler();
				contentHandler.SetParam(m_pMain);
				rd.setContentHandler(contentHandler);
				// The handler writes records straight into m_pMain.m_ServerInfoArray during parse;
				// nothing is read back here.
				InputSource inputSource = new InputSource(new StringReader(m_strRet));
				rd.parse(inputSource);

			} 
			catch (IOException e) {
				m_pMain.appendLog(e.getMessage());
				System.out.println("IOException: " + e.getMessage());
			} catch (SAXException e) {
				m_pMain.appendLog(e.getMessage());
				System.out.println("SAXException: " + e.getMessage());
			} catch (ParserConfigurationException e) {
				m_pMain.appendLog(e.getMessage());
				System.out.println("ParserConfigurationException: "
						+ e.getMessage());
			} finally {
				Log.i(tag,"XML phase done.");
			}
		}

		m_pMain.appendLog("\n========== END SearchServer ======\n");
		// The count returned comes from FilterServerInfoArray on the owner, after this call has
		// added records to its list.
		nRet = m_pMain.FilterServerInfoArray();
		return nRet;
	}

}
