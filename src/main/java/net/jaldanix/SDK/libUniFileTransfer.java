/*
 * Wraps a set of native libraries as an Android Application and adds Java helpers that talk to a
 * gateway through XML strings. Init copies the proxy config out of the assets, starts the native
 * proxy on the local host and then runs the native Init. GetGWType and GetGWConfig keep gateway
 * replies in m_szOSType and m_szGWSetting. LoadUsersList and GetThisUserRole parse that settings
 * text with indexOf and substring, and SaveGWConfig writes the edited m_lstUsers back, so those
 * two getters must run first. Other helpers find the local IPv4 address, send progress text to a
 * static Handler, and search the Wi-Fi broadcast address for servers, whose results
 * FilterServerInfoArray then dedupes.
 */
package net.jaldanix.SDK;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jaldanix.AthenaFile.ServerInfo;
import net.jaldanix.AthenaFile.ServerSearch;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Because it extends Application, getAssets, getFilesDir and getSystemService come from the app
 * context.
 */
public class libUniFileTransfer  extends Application {

	/**
	 * Holds one user row parsed from, or written back to, the gateway settings XML.
	 */
	public class JUserItem {
		public int m_nID;
		public String m_szUserName;
		public String m_szSharePath;
		public String m_szPassword;
		public int m_nRole;
	}
	
	//global variable	
	public String m_szClientPath = "/sdcard";
	public String m_szServerPath = "\\";
	public String DefaultSharePath;
	public String DefaultShareFolder;
	
	/**
	 * Holds the raw GetAFSSConfig reply, which later parsing reads; it is null until GetGWConfig
	 * runs.
	 */
	public String m_szGWSetting;
	/**
	 * Set by GetGWType from the reply's OS tag; SaveGWConfig compares it with "W" and needs it to
	 * be non-null.
	 */
	public String m_szOSType;
	public String m_szSysSharePath;
	public String userID_now;
	public String userPWD_now;
	public String m_szMessage;
	/**
	 * Filled by LoadUsersList, edited by AddUser and RemoveUser, and serialised by SaveGWConfig;
	 * it stays null until LoadUsersList or GetThisUserRole creates it.
	 */
	public List<JUserItem> m_lstUsers;
	private String m_szHmsDirSvr = "dirsvr.example";
	private String m_szHmsDirSvrPort = "8200";
	private String m_szHmsDirSvrPort2 = "80";
	private String m_szHmsLSPort = "6016";
	private String m_szHmsUpnpPort = "0";
	private String m_szTextEncodeType = "GB2312";

	
	
	private String m_szAppPath;
	private String m_szLogPath;
	public WifiManager m_pWifiManager = null;
	
	public String m_szGWLang = "UTF-8";
	
	private ServerSearch m_pServerSearch = null;
	/**
	 * Static, so one handler set through any instance receives every message from
	 * stcFileTransferMessage.
	 */
	public static Handler m_handle = null;
	/**
	 * Cleared at the start of each SearchServer call and rebuilt in place by
	 * FilterServerInfoArray.
	 */
	public ArrayList<ServerInfo>m_ServerInfoArray = new ArrayList<ServerInfo>();
	public String m_strEncodetype = "BIG5";
	
	static String tag = "libUniFileTransfer";

	
	public WifiManager.MulticastLock m_pmcLock;
	
	public native int StartHermes (String szAppPath, String szLogPath, String szHost, int nPort);
	public native boolean StopHermes ();
	public native boolean Init (Object obj);

	public native void Clear ();
	public native boolean LoginViaHermes(String szServer,
			String szUser, int nUserRole, String szUserName, String szPassword,
			String szClientType, String szClientVersion, String szClientName);		
	public native int LoginViaIP(String szServer, int nPort,
			String szUser, String szPassword);

	public native void Logout();	

	public native boolean IsLogined();
	public native int GetRole();
	public native boolean SubmitAction(String szCommand, String szXML);
	public native String SubmitRequest(String szCommand, String szXML);
	public native String MD5Encode(String szText);
	
	public native void BreakFiletransfer();

	public native boolean TestInterface();
	
	static {
		// The libraries load in this order; the first failure skips the rest, and the error is
		// only logged, so a later call to any native method throws UnsatisfiedLinkError.
		try {
			Log.i("", "LoadLibrary   libgnustl_shared.so   Start.");
			System.loadLibrary("gnustl_shared");
			Log.i("", "LoadLibrary   libgnustl_shared.so   Successfuly");
			
			Log.i("", "LoadLibrary   HermesProxy ");
			System.loadLibrary("HermesProxy");
			Log.i("", "LoadLibrary   HermesProxy Succefuly");
			
			Log.i("", "LoadLibrary   HermesSDK");
			System.loadLibrary("HermesSDK");
			Log.i("", "LoadLibrary   HermesSDK Succefuly");
			
			Log.i("", "LoadLibrary   HMProxyInterface ");
			System.loadLibrary("HMProxyInterface");
			Log.i("", "LoadLibrary   HMProxyInterface Succefuly");
			
			Log.i("", "LoadLibrary   UniFileTransfer ");

			System.loadLibrary("UniFileTransfer");

			Log.i("", "LoadLibrary   UniFileTransfer Succefuly");

		} catch (UnsatisfiedLinkError ule) {

			Log.e("libUniFileTransfer", "LoadLibrary Error");

			Log.e("libUniFileTransfer", ule.getMessage());
			Log.e("libUniFileTransfer", ule.toString());

		}

	}
	
	public libUniFileTransfer myself;
	/**
	 * The order matters: the config file and log folder must exist before StartHermes gets their
	 * paths, and the native Init runs only after the proxy has started. It returns false if the
	 * config copy fails, otherwise the native Init result.
	 */
	public boolean Init() {
		
		if (HMProxyConfigFile() == false)
			return false;

		Log.e("HermesProxy.xml Path", m_szAppPath);
		Log.e("HermesProxyLog.xml Path", m_szLogPath);
		
		
		// The proxy is pointed at the local host on port 6023, and its return value is not
		// checked.
		StartHermes(m_szAppPath, m_szLogPath, "127.0.0.1", 6023);
	
		myself = this;
		// The native side is handed a WeakReference to this application rather than a direct
		// reference.
		return Init(new WeakReference<Application>(myself));

	}
	
	public void SetMessageHandle(Handler handle) {
		m_handle = handle;
	}
	
	/**
	 * Builds text such as "Upload: 50% (5/10)" from command "Upload", current 5, total 10 and
	 * percent 50, and posts it under the bundle key "MESSAGE"; nothing is sent while no handler is
	 * set.
	 */
	public static void stcFileTransferMessage(String szCommand, int nCurrent,
			int nTotal, int nPercent) {
		if (m_handle != null)
		{
			String szMessage = szCommand + ": " + String.valueOf(nPercent) + "% ("
					+ String.valueOf(nCurrent) + "/" + String.valueOf(nTotal) + ")";
				Message msg = m_handle.obtainMessage();
				Bundle b = new Bundle();
				b.putString("MESSAGE", szMessage);
				msg.setData(b);
				m_handle.sendMessage(msg);
		}
	}
	
	// Copies the proxy config from the assets and prepares the log folder
	private boolean HMProxyConfigFile() {
		// An existing copy in the files folder is never overwritten, so edits made there survive
		// later starts.
		String filename="HermesProxy.xml";
		AssetManager assetManager = getAssets();		
		InputStream in = null;
		OutputStream out = null;
		try {
			assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list. " + e.getMessage().toString());
			return false;
		}		
		
		
		try {
			in = assetManager.open(filename);
			File outFile = new File(getFilesDir(), filename);

			// The input stream is opened even when the file already exists, and is closed in both
			// cases.
			if (outFile.exists() == false) {
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				out.flush();
				out.close();
			}
			in.close();
		} catch (IOException e) {
			Log.e(tag, "Failed to copy asset file: " + filename, e);
			return false;
		}
		
		// The trailing slash is kept because the native proxy receives this path as a folder
		// prefix.
		m_szAppPath = getFilesDir().toString() + "/";
		Log.e(tag, "HermesProxy File PATH : "+m_szAppPath.toString());

		// A failed mkdir is not treated as an error; only success is logged.
		m_szLogPath = getExternalCacheDir().toString() + "/" + "HermesProxyLog";
		File file = new File(m_szLogPath);
		if (!file.exists() )
		{
			boolean status = file.mkdir();
			if (status)
				Log.i("", "Create Folder OK");
		}else
			Log.i("", "File Already Exist");
		
		return true;
	}
	
	/**
	 * Replaces the five XML special characters with entities; for example a&b<c becomes
	 * a&amp;b&lt;c, and null becomes an empty string.
	 */
	private static String escapeXml(String szText) {
		if (szText == null)
			return "";
		StringBuilder sb = new StringBuilder(szText.length());
		for (int i = 0; i < szText.length(); i++) {
			char c = szText.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescapeXml(String szText) {
		if (szText == null)
			return null;
		// &amp; is replaced last so that text such as &amp;lt; turns into &lt; and not into <.
		return szText.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; it does not close either stream.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}

	/**
	 * Sends an empty UniMSG and reads the OS and OSLang values out of the reply text.
	 */
	public void GetGWType() {
		String szCmd = "<UniMSG></UniMSG>";
		
		szCmd = SubmitRequest("GetGatewayType", szCmd);
		
		int nPos1 = szCmd.indexOf("<OS>");
		if (nPos1 != -1) {
			int nPos2 = szCmd.indexOf("</OS>", nPos1);
			m_szOSType = szCmd.substring(nPos1+"<OS>".length(), nPos2);
			
			//取得GW的語系
			nPos1 = szCmd.indexOf("<OSLang>");
			// OSLang is only looked for when an OS tag was found; otherwise m_szGWLang keeps its
			// previous value, starting at "UTF-8".
			if(nPos1 != -1){
				nPos2 = szCmd.indexOf("</OSLang>", nPos1);
				m_szGWLang = szCmd.substring(nPos1+"<OSLang>".length(), nPos2);
			}
			
		}

	}
	
	/**
	 * Stores the whole reply in m_szGWSetting, then extracts the file-transfer share path from it.
	 */
	public void GetGWConfig() {
		m_szGWSetting = SubmitRequest("GetAFSSConfig", "<UniMSG></UniMSG>");
		Log.d("GetGWConfig", m_szGWSetting);
		int nPos1 = m_szGWSetting.indexOf("<FileTransferSharePath>");
		int nPos2 = m_szGWSetting.indexOf("</FileTransferSharePath>", nPos1);
		// m_szSysSharePath is left unchanged unless both tags are present with the closing one
		// after the opening one.
		if ((nPos2 < nPos1) || (nPos1 == -1) || (nPos2 == -1))
			return ;
		
		m_szSysSharePath = m_szGWSetting.substring(nPos1+"<FileTransferSharePath>".length(), nPos2);
		
	}
	
	/**
	 * Clears the list and rebuilds it from m_szGWSetting, returning the number of users added; an
	 * empty settings string returns 0 without touching the list.
	 */
	public int LoadUsersList() {
		if (m_szGWSetting.length() == 0)
			return 0;
		
		if (m_lstUsers == null) {
			m_lstUsers = new ArrayList<JUserItem>();
		}		
		m_lstUsers.clear();
		
		int nPosAccount = 0;
		int nPosSharePath = 0;
		int nPosPwd = 0;
		int nPosRole = 0;
		int nPosEnd = 0;
		int nPos = 0;
		String szValue;
		
		int i = 0;
		// A missing Users tag gives -1, which indexOf treats as 0, so the Account search then
		// starts from the top.
		nPosAccount = m_szGWSetting.indexOf("<Users>", nPosAccount);
		while (true) {
			// Account, SharePath, Role and Pwd each keep their own cursor, so the nth Account is
			// paired with the nth SharePath, Role and Pwd wherever they sit; parsing stops as soon
			// as an Account, SharePath or Role is missing.
			nPosAccount = m_szGWSetting.indexOf("<Account>", nPosAccount);
			if (nPosAccount == -1)
				return i;
			
			nPosEnd = m_szGWSetting.indexOf("</Account>", nPosAccount);
			
			JUserItem pUser = new JUserItem();
			
			//account
			szValue = m_szGWSetting.substring(nPosAccount+"<Account>".length(), nPosEnd);
			
			pUser.m_szUserName = szValue;	

			pUser.m_szUserName = unescapeXml(pUser.m_szUserName);

			pUser.m_nID = i;
			
			// Moving the cursor one past the match makes the next indexOf find the following tag
			// rather than the same one.
			nPosAccount++;
			
			//share path
			nPosSharePath = m_szGWSetting.indexOf("<SharePath>", nPosSharePath);
			if (nPosSharePath == -1)
				return i;
			
			nPosEnd = m_szGWSetting.indexOf("</SharePath>", nPosSharePath);

			szValue = m_szGWSetting.substring(nPosSharePath+"<SharePath>".length(), nPosEnd);

			nPos = szValue.indexOf(m_szGWSetting);
			if (nPos != -1) {
				szValue = szValue.substring(m_szGWSetting.length());
			}
			
			pUser.m_szSharePath = unescapeXml(szValue);

			nPosSharePath++;
			
			// The share path of the account named exactly "User" becomes DefaultSharePath; if
			// several match, the last one wins.
			if (pUser.m_szUserName.equals("User")) {
				DefaultSharePath = pUser.m_szSharePath;
			}

			//role
			nPosRole = m_szGWSetting.indexOf("<Role>", nPosRole);
			if (nPosRole == -1)
				return i;
			
			nPosEnd = m_szGWSetting.indexOf("</Role>", nPosRole);
			
			szValue = m_szGWSetting.substring(nPosRole+"<Role>".length(), nPosEnd);
			
			// Integer.valueOf throws NumberFormatException if the Role text is not a plain
			// integer.
			pUser.m_nRole = Integer.valueOf(szValue);

			nPosRole++;
			
			nPosPwd = m_szGWSetting.indexOf("<Pwd>", nPosPwd);
			// Pwd is optional; when none is left, m_szPassword stays null and the Pwd cursor jumps
			// to the Role cursor.
			if (nPosPwd != -1) {
				nPosEnd = m_szGWSetting.indexOf("</Pwd>", nPosPwd);
				szValue = m_szGWSetting.substring(nPosPwd+"<Pwd>".length(), nPosEnd);
				
				pUser.m_szPassword = unescapeXml(szValue);
				nPosPwd++;
			} else
				nPosPwd = nPosRole;
			
			m_lstUsers.add(pUser);
			
			i++;
		}
	}
	
	/**
	 * Returns 0 for empty settings, the role of the first Account matching userID, or -1 when no
	 * account matches or userID is empty.
	 */
	public int GetThisUserRole(String userID) {
		if (m_szGWSetting.length() == 0)
			return 0;
		
		if (m_lstUsers == null) {
			m_lstUsers = new ArrayList<JUserItem>();
		}		
		
		int nPosAccount = 0;
		int nPosRole = 0;
		int nPosEnd = 0;
		String szValue;
		
		nPosAccount = m_szGWSetting.indexOf("<Users>", nPosAccount);
		while (true) {
			nPosAccount = m_szGWSetting.indexOf("<Account>", nPosAccount);
			if (nPosAccount == -1)
				break;
			
			nPosEnd = m_szGWSetting.indexOf("</Account>", nPosAccount);
			
			//account
			szValue = m_szGWSetting.substring(nPosAccount+"<Account>".length(), nPosEnd);

			nPosAccount++;
			
			// An empty userID stops the scan right after the first Account is read, so the result
			// is -1.
			if (userID.equals(""))
				break;
			
			//role
			nPosRole = m_szGWSetting.indexOf("<Role>", nPosRole);
			if (nPosRole == -1)
				break;
			
			nPosEnd = m_szGWSetting.indexOf("</Role>", nPosRole);
			
			String szRole = m_szGWSetting.substring(nPosRole+"<Role>".length(), nPosEnd);
			
			nPosRole++;
			
			// Account text is unescaped before comparison, so a user named a&b matches the stored
			// a&amp;b.
			if (unescapeXml(szValue).equals(userID)) {
				return Integer.valueOf(szRole);
			}
		}
		
		return -1;
	}	
	
	/**
	 * Needs m_lstUsers to exist already; the password is hashed through the native MD5Encode,
	 * m_nID is left at 0, and the result is always 0.
	 */
	public int AddUser(String szUserName, String szSharePath, String szPassword, int nRole) {
		JUserItem user = new JUserItem();
		user.m_szUserName = szUserName;
		user.m_szSharePath = szSharePath;
		user.m_szPassword = MD5Encode(szPassword);
		user.m_nRole = nRole;
		
		m_lstUsers.add(user);
		return 0;
	}
	
	/**
	 * JUserItem does not override equals, so only that exact object is removed; the result is
	 * always 0.
	 */
	public int RemoveUser(JUserItem user) {
		m_lstUsers.remove(user);
		return 0;
	}
	
	/**
	 * Rebuilds the whole user section from m_lstUsers, escaping each field, and returns 0 only
	 * when the reply equals the exact OK message, otherwise -1.
	 */
	public int SaveGWConfig() {
		int nRet = -1;
		
		String szXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<UniMSG><Command>SaveGeneralSettings</Command>" +
				"<Config>" +
				"<MinimizeAfterStart>N</MinimizeAfterStart>" +
				"<AutoRun>N</AutoRun>" +
				"</Config>" +
				"<Users>" ;
		
		// Inserting each user at index 0 reverses the list for a "W" gateway, so users a, b, c are
		// sent as c, b, a.
		if(m_szOSType.equals("W")){
			
			// Windows gateways get the users in reverse order
			Iterator<JUserItem> iterator = m_lstUsers.iterator() ;

			List<JUserItem> templst = new ArrayList<JUserItem>();

			while(iterator.hasNext())
			{ 
				JUserItem obj = iterator.next() ;

				templst.add(0, obj);

		}
			for (JUserItem puser : templst) {
				szXML += "<Line>" +
						 "<Account>" + escapeXml(puser.m_szUserName) + "</Account>" +
						 "<SharePath>" + escapeXml(puser.m_szSharePath) + "</SharePath>" +
						 "<Pwd>" + escapeXml(puser.m_szPassword) + "</Pwd>" +
						 "<Role>" + String.valueOf(puser.m_nRole) + "</Role>" +
						 "</Line>";				
			}
		}
		else{
		
			for (JUserItem puser : m_lstUsers) {
				szXML += "<Line>" +
						 "<Account>" + escapeXml(puser.m_szUserName) + "</Account>" +
						 "<SharePath>" + escapeXml(puser.m_szSharePath) + "</SharePath>" +
						 "<Pwd>" + escapeXml(puser.m_szPassword) + "</Pwd>" +
						 "<Role>" + String.valueOf(puser.m_nRole) + "</Role>" +
						 "</Line>";				
			}
		}
		szXML += "</Users></UniMSG>";
		
		// The comparison is an exact string match, so any extra whitespace or attributes in the
		// reply count as failure.
		if (SubmitRequest("SaveGeneralSettings", szXML).compareTo("<UniMSG><Result>OK</Result></UniMSG>") == 0)
			nRet = 0;
		
		return nRet;
	} 
		
	/**
	 * Uses the Wi-Fi address when it is non-zero, otherwise falls back to scanning the network
	 * interfaces.
	 */
	public String GetLocalIP() {
		String szIP = "";
		if (m_pWifiManager == null)
			m_pWifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);

		WifiInfo mwifiInfo = m_pWifiManager.getConnectionInfo();
		long nIPAddress = mwifiInfo.getIpAddress();

		if (nIPAddress != 0) {
			// The Wi-Fi address int has its lowest byte first, so 0x0101A8C0 is printed as
			// 192.168.1.1.
			szIP = String.format("%d.%d.%d.%d", (nIPAddress & 0xff), (nIPAddress >> 8 & 0xff),
                              (nIPAddress >> 16 & 0xff), (nIPAddress >> 24 & 0xff));
		} else
			szIP = getLocalIpV4Address();

		return szIP;
	}

	private String getLocalIpV4Address() {
		try {
			ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4))
							return ipv4;
					}
				}
			}
		} catch (SocketException e) {
			Log.d("Setting:getLocalIpV4Address",e.toString());
		}
		return "0.0.0.0";
	}
	
/**
 * Resets the result list, links the searcher back to this object and makes sure the WifiManager
 * exists, because getBroadcastAddress reads from it.
 */
public int SearchServer(String strHostIP) 
{
	if(m_pServerSearch == null)
		m_pServerSearch = new ServerSearch();
	int nCounts = 0;
	m_ServerInfoArray.clear();
	m_pServerSearch.m_pMain = this;
	if (m_pWifiManager == null)
		m_pWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	
	try {
		// The count comes from ServerSearch; on IOException the message is logged and 0 is
		// returned.
		nCounts = m_pServerSearch.SearchServer(getBroadcastAddress(),strHostIP);
		
	} catch (IOException e) {
		appendLog( e.getMessage());
		Log.e("", "Discovery thread, error=" + e.getMessage());
	}	
	return nCounts;
	}

public void appendLog(String text) {
	Log.e("libUniFileTransfer", text);
	
}

// Broadcast address of the Wi-Fi network, built from the DHCP address and netmask
private InetAddress getBroadcastAddress() throws IOException {
	DhcpInfo dhcp = m_pWifiManager.getDhcpInfo();

	int broadcastAddresstemp = (dhcp.ipAddress & dhcp.netmask)|(~dhcp.netmask);
	
	
	// DhcpInfo stores the lowest byte first, so byte k comes from bits 8k to 8k+7, giving the
	// first octet in quads[0].
	byte[] quads = new byte[4];
	for (int k = 0; k < 4; k++)
		quads[k] = (byte) ((broadcastAddresstemp >> (k * 8)) & 0xFF);
	return InetAddress.getByAddress(quads);
}

public int FilterServerInfoArray() {
	
	Log.e("ip問題尋找", "setting ,FilterServerInfoArray");
	int nCounts = 0;
	int nSize = m_ServerInfoArray.size();
	ArrayList<ServerInfo>tempArrayList;
	if( nSize > 0 )
	{
		tempArrayList = new ArrayList<ServerInfo>();
		tempArrayList = (ArrayList<ServerInfo>) m_ServerInfoArray.clone();
		m_ServerInfoArray.clear();
		
		for( int i = 0 ; i < tempArrayList.size() ; i++)
		{
			boolean bNew = true;
			String strIP1 = tempArrayList.get(i).IP;
			String strName1 = tempArrayList.get(i).Name;
			String strMAC1 = tempArrayList.get(i).MAC;
			
			// skip servers reporting 0.0.0.0
			if(strIP1.equals("0.0.0.0")==true){
				// Skipped entries are still in the copy, but they are never added to the rebuilt
				// list.
				continue;
			}
			// Only earlier entries are checked, so the first entry with a given IP and Name is
			// kept and its later repeats are dropped.
			for( int j = 0 ; j < i  ; j++ )
			{
				String strIP2 = tempArrayList.get(j).IP;
				String strName2 = tempArrayList.get(j).Name;
				// Two entries count as duplicates when both IP and Name match; MAC is read but not
				// compared.
				if( strIP1.equals(strIP2) && strName1.equals(strName2) )
				{
					bNew = false;
					break;
				}
			}
			if( bNew )
			{
				nCounts++;
				m_ServerInfoArray.add(tempArrayList.get(i));
			}
		}
	}
	return nCounts;
}


}
