/*
 * Lists MainActivity.FileItem_Offline entries one per row, showing "Title/UserID" above the
 * subtitle in white text. Rows are inflated once and recycled through a ViewHolder stored as the
 * view's tag. Item ids are simply the positions.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class OfflineList_Adapter extends BaseAdapter
{
	 
    private LayoutInflater layoutInflater;
    private List<MainActivity.FileItem_Offline> list;
 
    public OfflineList_Adapter(Context context,List<MainActivity.FileItem_Offline>m_list)
    {
        layoutInflater = LayoutInflater.from(context);
        list    =   m_list;
    }
 
    public int getCount()
    {
        return list.size();
    }
 
    public Object getItem(int position)
    {
        return list.get(position);
    }
 
    public long getItemId(int position)
    {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the layout's root layout params are not applied.
            // The white text color set below stays with the row when it is recycled.
            convertView = layoutInflater.inflate(R.layout.item_offlinedevice, null);
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.offlineTitle);
            holder.text2 = (TextView) convertView.findViewById(R.id.offlineSubtitle);
            holder.text1.setTextColor(Color.WHITE);
            holder.text2.setTextColor(Color.WHITE);
            

            convertView.setTag(holder);
        } else {
             holder = (ViewHolder) convertView.getTag();
        }
        MainActivity.FileItem_Offline item = list.get(position);
        // Text is rebound on every call, because a recycled row still shows its previous item.
        holder.text1.setText(item.Title+"/"+item.UserID);
        holder.text2.setText(item.Subtitle);

 
        return convertView;
    }
 
    public static class ViewHolder
    {
        TextView text1;
        TextView text2;
    }
 
}
