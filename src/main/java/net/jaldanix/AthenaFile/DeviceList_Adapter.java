/*
 * Binds DeviceItem entries to list rows that show name, owner and a coloured status icon. getView
 * ignores convertView and keeps one inflated row per position in PosViewMap, so each position
 * reuses its own row. notifyDataSetChanged empties that map, so every row is rebuilt on the next
 * pass. Row highlight and text depend on the static page and selection indexes in MainActivity,
 * which are read at bind time.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DeviceList_Adapter extends ArrayAdapter<DeviceItem> {
	Context context;
	int ResourceId;
	List<DeviceItem> deviceList;
	
	/**
	 * Maps each list position to the row built for it; only notifyDataSetChanged clears it.
	 */
	HashMap<Integer, View> PosViewMap= new HashMap<Integer, View>();
	
	public DeviceList_Adapter(Context _context, int textViewResourceId, List<DeviceItem> objects) {
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;
		deviceList = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceHolder holder;
		View row = null; 
		if(PosViewMap.get(position)==null)
		{
			LayoutInflater inflater = ((LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
			row = inflater.inflate(ResourceId, parent, false);
			holder = new DeviceHolder();
		
			holder.DeviceName = (TextView) row.findViewById(R.id.device_name);
			holder.Owner = (TextView) row.findViewById(R.id.owner_mail);
			holder.DeviceStatus = (ImageView) row.findViewById(R.id.device_status);
				
			holder.DeviceName.setTextColor(Color.WHITE);
			holder.Owner.setTextColor(Color.WHITE);
			
			holder._position = position;
			PosViewMap.put(position, row);
		    row.setTag(holder);
		    
		} else {
		    row=PosViewMap.get(position);
		    holder = (DeviceHolder)row.getTag();
		}
		
	    // Page 0 highlights g_nSelectedHDevice and page 1 highlights g_nSelectedADevice, both
	    // zero-based positions. The background is only set here, never reset, so a cached row
	    // keeps DKGRAY until notifyDataSetChanged drops it.
	    if( MainActivity.g_nPage == 0 )
		{
			//從零開始
			if(position == MainActivity.g_nSelectedHDevice)
			{
				row.setBackgroundColor(Color.DKGRAY);
			}
		}
	    if( MainActivity.g_nPage == 1 )
		{
			//從零開始
			if(position == MainActivity.g_nSelectedADevice)
			{
				row.setBackgroundColor(Color.DKGRAY);
			}
		}
		
		DeviceItem item = getItem(position);
		
		holder.DeviceName.setText(item.getDeviceName());
		holder.Owner.setText(item.getOwner());
		
		// getOtherInfo must be non-null. With extra info the name reads e.g. "Cam1:abc", or "MAC :
		// Cam1" on page 1; without it the two nicknames are shown instead.
		if(!item.getOtherInfo().isEmpty())
		{
			holder.DeviceName.setText(item.getDeviceName() + ":" + item.getOtherInfo());
			holder.Owner.setText(item.getOwner());

			if( MainActivity.g_nPage == 1 )
			{
				holder.DeviceName.setText("MAC : " + item.getDeviceName());
				holder.Owner.setText(item.getOwner());
			}
		}
		else
		{
			holder.DeviceName.setText(item.getDeviceNickName());
			holder.Owner.setText(item.getOwnerNickName());
		}


		// Position and the item's identifiers are stored on the holder, which is the row's tag, so
		// they can be read back from the row through getTag().
		holder._position = position;		
		
		// For open camera Check
		holder.OwnerNickName_string = item.getOwnerNickName();
		holder.DeviceOid_string= item.getOid();
		holder.owner_string= item.getOwner();
		holder.deviceName_string= item.getDeviceName();
		holder.deviceNickName_string= item.getDeviceNickName();

		// Status "0", "1" and "2" pick the gray, green and orange icon; null or any other value
		// hides it, e.g. the "" set by the first two DeviceItem constructors.
		String statusString=item.getDeviceStatus();

		if(statusString==null)
			holder.DeviceStatus.setVisibility(View.GONE);
		
    	                          
		else if(statusString.equals("0"))
		{
			holder.DeviceStatus.setVisibility(View.VISIBLE);
			holder.DeviceStatus.setBackgroundResource(R.drawable.gray);
		}
		else if(statusString.equals("1"))
		{
			holder.DeviceStatus.setVisibility(View.VISIBLE);
			holder.DeviceStatus.setBackgroundResource(R.drawable.green);
		}															       	    
		else if(statusString.equals("2"))
		{
			holder.DeviceStatus.setVisibility(View.VISIBLE);
			holder.DeviceStatus.setBackgroundResource(R.drawable.orange);
		}
		else
		{
			holder.DeviceStatus.setVisibility(View.GONE);
		}
		
		return row;
	}
	

	@Override
    public void notifyDataSetChanged() {
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
	
	public static class DeviceHolder
	{	
		TextView DeviceName;	
		TextView Owner;
		ImageView DeviceStatus;
		int _position;
		
		// For open camera Check
		String OwnerNickName_string;
		String DeviceOid_string;
		String owner_string;
		String deviceName_string;
		String deviceNickName_string;
		
	}

}
