/*
 * Holds public static fields, one copy per process, for the server address list, login and
 * connection flags, product version, session ID, channel count and text encoding name.
 */
package net.jaldanix.AthenaFile;

public class Common{
    public static String[] array_ServerIP;
    
	public static boolean m_bUseIP = false;
	public static boolean m_bAutoLogin = false;
	public static boolean m_bLoginActivity = false;	
	public static boolean m_bUserLogout = true;
    public static boolean isConnectionLost = false;

	public static String  m_strProductVer = "1.0"; // 主程式版本
	public static String  m_strSessionID = "0";
	public static int m_nTotalChannels = 0;
	public static String m_strEncodetype = "BIG5";

}
