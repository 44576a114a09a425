/*
 * Array adapter that draws one row per footBarActionFileItem, showing its name and a file or
 * folder icon. getView inflates a new row on every call rather than reusing convertView. It tags
 * the row with a DeviceHolder and records it in PosViewMap by position, and the map is cleared
 * whenever the data set changes.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class deleteFileList_Adapter extends ArrayAdapter<footBarActionFileItem> {

	/**************************************************************************************
	 						ResourceId: id of resource to inflate
	 **************************************************************************************/

	Context context;
	int ResourceId;
	List<footBarActionFileItem> deviceList; // instance list for adapter

	//define constructors class
	public deleteFileList_Adapter(Context _context, int textViewResourceId,
			List<footBarActionFileItem> objects) {
		super(_context, textViewResourceId, objects);

		this.context = _context;
		this.ResourceId = textViewResourceId;
		this.deviceList = objects;

	}

	/**
	 * Holds the last row built for each position; a position drawn again replaces its entry.
	 */
	HashMap <Integer, View> PosViewMap = new HashMap <Integer, View> ();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(ResourceId, parent, false);

		DeviceHolder holder = new DeviceHolder();

		// assign components resource
		holder.delete_Name = (TextView) row.findViewById(R.id.tv_deleteFileName_list);

		holder.delete_img = (ImageView) row
				.findViewById(R.id.IV_deleteShow_list);

		holder._position = position;

		PosViewMap.put(position, row);

		row.setTag(holder);

		// get data from instance list
		final footBarActionFileItem item = getItem(position);

		holder.delete_Name.setText(item.getdeletename());

		// Only the exact type "file" gets the file icon on a white background; any other type is
		// drawn as a folder.
		if(item.getdeletefiletype().equals("file"))
		{
				
			holder.delete_img.setImageResource( R.drawable.file);
			holder.delete_img.setBackgroundColor(0xffffffff);
		}else
		{
				holder.delete_img.setImageResource(R.drawable.folder);
		}
		
		holder._position = position;
		
		
			return row;
	}

	/**
	 * View holder design pattern
	 */
	public static class DeviceHolder {
		// assign reference to components
		TextView delete_Name;
		
		
		ImageView delete_img;
		int _position;
	}

	/**
	 * Clears the map first so rows for old positions don't stay in it after the data changes.
	 */
	@Override
	public void notifyDataSetChanged() {
		this.PosViewMap.clear();
		super.notifyDataSetChanged();
	}

	
}
