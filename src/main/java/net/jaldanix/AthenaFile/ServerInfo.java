/*
 * Record of one server's identity and status fields, serializable as a whole.
 */
package net.jaldanix.AthenaFile;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	public String MsgType;
	public String IP;
	public String Port;
	public String Name;
	public String Status;
	public String DeviceMaker;
	public String ModelNumber;
	public String MAC;
	
	public ServerInfo() {};
	
	/**
	 * The empty constructor leaves every field null; this one sets the fields it is not given to
	 * empty strings, as Reset does.
	 */
	public ServerInfo(String ip,String serverName,String serverMAC) {
		MsgType="";IP=ip;Port="";Name=serverName;Status="";DeviceMaker="";ModelNumber="";MAC=serverMAC;
	}

	public void Reset() {
		MsgType="";IP="";Port="";Name="";Status="";DeviceMaker="";ModelNumber="";MAC="";
	}
}
