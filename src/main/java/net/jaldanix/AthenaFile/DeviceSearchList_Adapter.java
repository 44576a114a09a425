/*
 * Shows search results (ServerInfo IP and MAC) in list rows, caching one inflated row per position
 * in PosViewMap, and notifyDataSetChanged clears that cache. Placeholder rows whose IP equals the
 * searching or no-camera label show the MAC field as it is. A real entry without a MAC calls
 * chkGetMacAddress, which compares the IP with this phone's own IPv4 address from
 * getLocalIpV4Address. On a match the row shows the Wi-Fi adapter's MAC; a non-matching entry gets
 * an empty second line.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceSearchList_Adapter extends ArrayAdapter<net.jaldanix.AthenaFile.ServerInfo> {
	Context context;
	int ResourceId;
	List<net.jaldanix.AthenaFile.ServerInfo> deviceList;
	HashMap<Integer, View> PosViewMap= new HashMap<Integer, View>();
	public DeviceSearchList_Adapter(Context _context, int textViewResourceId, List<net.jaldanix.AthenaFile.ServerInfo> objects) {
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;
		deviceList = objects;
	}
	
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		DeviceHolder holder;
		View row=null;
		if(PosViewMap.get(position)==null)
		{

			LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
			row = inflater.inflate(ResourceId, parent, false);
			holder = new DeviceHolder();
			holder.DeviceIP = (TextView) row.findViewById(R.id.device_name);
				
			holder.DeviceIP.setTextColor(Color.WHITE);
			
			holder.DeviceMac = (TextView) row.findViewById(R.id.device_ip);
			holder.DeviceMac.setTextColor(Color.WHITE);
			
			holder._position = position;

			PosViewMap.put(position, row);
		    row.setTag(holder);
		    
		} else {
		    //Here we reuse the View
		    row=PosViewMap.get(position);
		    holder = (DeviceHolder)row.getTag();
		}
		
		net.jaldanix.AthenaFile.ServerInfo item = getItem(position);

			holder.DeviceIP.setText(item.IP);
			
			// Both labels are read from string resources on each bind, so placeholder detection
			// follows the text of the current configuration.
			if(item.IP.equals(context.getString(R.string.lblSearching)) || item.IP.equals(context.getString(R.string.lblNoCamera)))
				holder.DeviceMac.setText(item.MAC+"");
			else {		
				if(item.MAC== null)
				{
					// Runs on every bind of such a row, so the network lookups repeat each time
					// the row is drawn.
					String trueMacAddress=chkGetMacAddress(item.IP);
					holder.DeviceMac.setText(trueMacAddress);
				}
				else
				{
					holder.DeviceMac.setText("MAC:  "+item.MAC);
				}	
			}


		holder._position = position;

		return row;
	}
	
	@Override
    public void notifyDataSetChanged() {
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
	
	public static class DeviceHolder
	{	
		TextView DeviceIP,DeviceMac;
		int _position;
	}
	
	/**
	 * Returns "MAC:  " plus the Wi-Fi MAC only when tryIP equals this device's own address;
	 * otherwise, or when the MAC is null, it returns "". tryIP must be non-null, since equals is
	 * called on it.
	 */
	private String chkGetMacAddress(String tryIP){
    	String macAddress ="";
    	String szIP=getLocalIpV4Address();
	
		// getLocalIpV4Address gives null when no network type is available.
		if(tryIP.equals(szIP))
		{
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddress = wifiInf.getMacAddress() == null ? "" : "MAC:  "+wifiInf.getMacAddress();
    	}
	  return macAddress;
	}
	
	/**
	 * Picks the local IPv4 address by connection type, checked in this order: Wi-Fi connected,
	 * mobile available, Ethernet available. If none of these applies it returns null. A
	 * SocketException while listing interfaces yields the text "ERROR Obtaining IP", which a
	 * dotted address never equals, so chkGetMacAddress then returns "".
	 */
	private String getLocalIpV4Address ()
    {
    	boolean chkSpecPhone = false;
    	
    	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo ethernet = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        if (wifi.isConnected()) {
    
	        WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
	        long ip = myWifiInfo.getIpAddress();
	        
	        String myAddress =String.format("%d.%d.%d.%d",
               (ip & 0xff),
               (ip >> 8 & 0xff),
               (ip >> 16 & 0xff),
               (ip >> 24 & 0xff));
            return myAddress;
	       
        }
        else  if(mobile != null && mobile.isAvailable())
        {
        	// Holds the first non-loopback IPv4 address seen; it is returned when no known
        	// mobile-data interface has one, and stays "" if none is found.
        	String S_IPAddress = "";
            
	        try {
	            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
	            {
	                NetworkInterface intf = en.nextElement();
	                
	                // Remember the first IPv4 address as a fallback
	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();  enumIpAddr.hasMoreElements();)
	                {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    
	                	if(InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()) == false)
	                		continue;
	                    
	                    if (!inetAddress.isLoopbackAddress())
	                    {
	                        String ipaddress = inetAddress.getHostAddress();
	                        if(InetAddressUtils.isIPv4Address(ipaddress) == false)
	    					{
	    						continue;
	    					}
	                        // This is a reference check. It is true only while S_IPAddress still
	                        // points at its initial literal, that is until the first address is
	                        // stored, so later addresses never replace the first one.
	                        if(S_IPAddress == "")
	                        	S_IPAddress = ipaddress;

	                        // Prefer the address of a mobile data interface
	                        if (   intf.getName().equals("ccmni0")
					                || intf.getName().equals("rmnet0")
					                || intf.getName().equals("rmnet_usb0")
	                            )
	                        {
	                            return ipaddress;
	                        }
	                    }
	                }
	            }
	            
	            // With chkSpecPhone false, this returns the first IPv4 address found, or "" when
	            // none was found.
	            if(!chkSpecPhone)
	            	return  S_IPAddress;
	            
	        }

	        catch (SocketException ex)
	        {
	        	return "ERROR Obtaining IP";
	        	
	        }
        }
        else if(ethernet != null && ethernet.isAvailable())
        {
	        String S_IPAddress = "";
        	 try {
 	            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
 	            {

 	                NetworkInterface intf = en.nextElement();
 	            	
 	                
 	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();  enumIpAddr.hasMoreElements();)
 	                {
 	                	 
 	                    InetAddress inetAddress = enumIpAddr.nextElement();
 	                    // Returns the first non-loopback IPv4 address. A non-IPv4 address is
 	                    // stored in S_IPAddress but skipped by continue. With no match the loops
 	                    // end and the method reaches the final return null.
 	                    if (!inetAddress.isLoopbackAddress())
 	                    {
 	                        S_IPAddress = inetAddress.getHostAddress();
 	                    	
 	                        
 		                	if(InetAddressUtils.isIPv4Address(S_IPAddress) == false)
 		    					continue;

 	                		return S_IPAddress;
 	                    }
 	                }
 	            }
 	        }
 	        catch (SocketException ex){  
 	        	return "ERROR Obtaining IP"; 	        	
 	    	}       
	        
	        
        }
        else
        {
	        return null;
        }

        
		return null;
    }
	
}
