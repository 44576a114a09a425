/*
 * Holds one device row's strings, which only the three constructors fill and getters read. The
 * first constructor takes owner, name and extra info, the second adds the two local-search IDs,
 * and the third adds owner nickname, status, oid and device nickname. Any field a constructor does
 * not take becomes "", except the device nickname, which falls back to the device name.
 */
package net.jaldanix.AthenaFile;

public class DeviceItem {
    
	private String str_owner;
	private String str_deviceName;
	private String str_otherInfo;
	// For open camera Check
	private String str_ownerNickName;
	private String str_deviceStatus; // Device status: "0", "1" or "2"
	private String str_oid;
	private String str_deviceNickName;
	
	// For local Device Search
	private String str_DeviceID_localSearch;
	private String str_HermesID_localSearch;
	
	

	public DeviceItem(String _owner, String _deviceName, String _otherInfo)
	{
		str_owner = _owner;
		str_deviceName = _deviceName;
		str_otherInfo = _otherInfo;
		
		// For open camera Check
		str_ownerNickName = "";
		// An empty status makes DeviceList_Adapter hide the status icon, since it only shows one
		// for "0", "1" or "2".
		str_deviceStatus = "";
		str_oid = "";
		// Defaults to the device name, so DeviceList_Adapter's nickname branch still shows a name.
		str_deviceNickName = _deviceName;
		
		str_HermesID_localSearch = "";
		str_DeviceID_localSearch = "";
	}

	public DeviceItem(String _owner, String _deviceName, String _otherInfo, String  _hermesID, String _deviceID)
	{
		str_owner = _owner;
		str_deviceName = _deviceName;
		str_otherInfo = _otherInfo;

		// For open camera Check
		str_ownerNickName = "";
		str_deviceStatus = "";
		str_oid = "";
		str_deviceNickName = _deviceName;
		
		str_HermesID_localSearch = _hermesID;
		str_DeviceID_localSearch = _deviceID;
	}
	
	public DeviceItem(String _owner, String _deviceName, String _otherInfo, String _ownerNickName, String _deviceStatus, String _oid, String _deviceNickName)
	{
		str_owner = _owner;
		str_deviceName = _deviceName;
		str_otherInfo = _otherInfo;
		
		str_ownerNickName = _ownerNickName;
		str_deviceStatus = _deviceStatus;
		str_oid = _oid;
		str_deviceNickName = _deviceNickName;
		str_HermesID_localSearch = "";
		str_DeviceID_localSearch = "";
	}
	
	public String getOwner() { return str_owner;}
	public String getDeviceName() { return str_deviceName; }
	public String getOtherInfo() { return str_otherInfo; }
	
	public String getOwnerNickName() { return str_ownerNickName; }
	public String getDeviceStatus() { return str_deviceStatus; }
	public String getOid() { return str_oid; }
	public String getDeviceNickName() { return str_deviceNickName;}

}
