/*
 * Binds FileItem entries to rows with name, size, date, an icon or thumbnail, and a selection
 * checkbox, recycling views through convertView. boxSelect mirrors each position's checked state,
 * and each bind copies it from the item's selected flag. A checkbox change updates the map and the
 * item, then sends a message to the handler given at construction. Done items take the box state
 * from boxSelect but get no listener.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class FileList_Adapter extends ArrayAdapter<FileItem> {

	Context context;
	int ResourceId;
	List<FileItem> deviceList;
	
	HashMap<Integer, View> PosViewMap= new HashMap<Integer, View>();
	
	//check box
	Handler  listCheckboxHandler = null;
	/**
	 * Maps position to checked state. inithash fills it with false for every item present at
	 * construction, and getView adds positions bound later.
	 */
	HashMap<Integer, Boolean> boxSelect;
	
	public FileList_Adapter(Context _context, int textViewResourceId, List<FileItem> objects, Handler handler) {
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;
		deviceList = objects;
		listCheckboxHandler=handler;
		//check box
		boxSelect =new HashMap<Integer, Boolean>();
		inithash();

	}
	
	private void inithash()
	{
		for(int i=0; i<deviceList.size(); i++)
		{
			boxSelect.put(i,false);
		}
	}
	
	
	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		DeviceHolder holder;
	
		if (convertView == null) {
		
			LayoutInflater inflater = ((LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
			convertView = inflater.inflate(ResourceId, parent, false);
			holder = new DeviceHolder();
	
			holder.name = (TextView) convertView.findViewById(R.id.name);

			
			holder.size = (TextView) convertView.findViewById(R.id.size2);

			holder.date = (TextView) convertView.findViewById(R.id.imgdate);

			holder.img = (ImageView) convertView.findViewById(R.id.img);

			
			holder.status = (CheckBox) convertView.findViewById(R.id.status);
			
			holder._position = position;

			// Only freshly inflated views are recorded here; recycled views are bound through
			// their tag and are not re-mapped.
			PosViewMap.put(position, convertView);
			convertView.setTag(holder);

		} else {

			holder = (DeviceHolder)convertView.getTag();
		}

 
		final FileItem item = getItem(position);
		
		holder.name.setText(item.getnameFullByte());
				
		// The ".." parent entry never gets a checkbox, and inside OfflineActivity no row gets one.
		if(holder.name.getText().toString().equals(".."))
			holder.status.setVisibility(View.GONE);
		else
		{
			if(context.getClass().equals(OfflineActivity.class))
				holder.status.setVisibility(View.GONE);
			else
				holder.status.setVisibility(View.VISIBLE);
		}
		
		holder.name.setTextColor(Color.BLACK);
		
		holder.size.setText(item.getsize());
		
		holder.date.setText(item.getdate());
		holder.date.setTextColor(Color.BLACK);
		

		if(item.gettype().equals("file"))
		{
			// The thumbnail file is decoded at full size on the UI thread at every bind; a missing
			// or unreadable file gives a null bitmap and so an empty image.
			if(!item.getThumbnailPath().equals(""))
			{
				String fileName = item.getThumbnailPath();
				Bitmap bm = BitmapFactory.decodeFile(fileName);
				holder.img.setImageBitmap(bm);
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

			}
			else
			{
				holder.img.setImageResource(R.drawable.file);
				
			}
		}
		else
		{
			holder.img.setImageResource(R.drawable.folder);
		}	    
		// Done items get no listener, so a recycled view drops the one of its earlier position,
		// and boxSelect is not written here.
		if(item.getdone() == 1 || item.getdone() == 2)
		{
			holder.status.setOnCheckedChangeListener(null);
		}
		else	
		{
			//check box
			if(item.getselected())
				boxSelect.put(position,true);
			else
			{
				boxSelect.put(position,false);
			}	
			
			// The listener captures this bind's position and item and is replaced on every
			// non-done bind, so a recycled view reports for the position it now shows.
			holder.status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int chkNo= position;
					boxSelect.put(position,isChecked);
					boolean SelectStatus;
					if(isChecked==true)
					{	
						item.selected(true);
						SelectStatus=true;
						Log.i("","onCheckedChanged in adapter true chkNo="+chkNo);
					}
					else
					{
						item.selected(false);
						SelectStatus=false;
						Log.i("","onCheckedChanged in adapter false,chkNo="+chkNo);		
					}

					// The handler receives what 0, with "SelectNo" as the position and
					// "SelectStatus" as the new state.
					Message msg = listCheckboxHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("SelectNo", chkNo);
					b.putBoolean("SelectStatus", SelectStatus);
					msg.setData(b);
					msg.what=0;
					listCheckboxHandler.sendMessage(msg);

				}
			});

		}
		
		// This runs after the listener is set, so when a recycled box's old state differs, the
		// listener fires and sends a message that repeats the item's state. For done items the box
		// is silent, and boxSelect must already hold the position, since get() is unboxed.
		holder.status.setChecked(boxSelect.get(position));
		
		return convertView;
		
	}
	
	@Override
    public void notifyDataSetChanged() {
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
	
	public static class DeviceHolder
	{	
		TextView path;
		TextView name;
		TextView size;
		TextView date;
		ImageView img;
		CheckBox status;
		int _position;
	}
	
}
