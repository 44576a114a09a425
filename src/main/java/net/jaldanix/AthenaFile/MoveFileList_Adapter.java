/*
 * Renders FileItem entries as rows with a name and an icon. A file with a thumbnail path shows the
 * decoded thumbnail, a file without one shows a generic file icon, and anything not typed "file"
 * shows a folder icon. Every call inflates a fresh row and records it in PosViewMap under its
 * position; notifyDataSetChanged clears that map before the list redraws.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class MoveFileList_Adapter extends ArrayAdapter<FileItem> {

    Context       context;
    int           ResourceId;
    List<FileItem> deviceList;
    /**
     * Holds the last row built for each position; it is emptied on every data change.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();


    public MoveFileList_Adapter(Context _context, int textViewResourceId, List<FileItem> objects) {
        super(_context, textViewResourceId, objects);
        context = _context;
        ResourceId = textViewResourceId;
        deviceList = objects;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so every call pays for inflation and findViewById.
        View row = inflater.inflate(ResourceId, parent, false);

        DeviceHolder holder = new DeviceHolder();


        holder.Move_Name = (TextView) row.findViewById(R.id.tv_MoveFileName_list);
        holder.Move_img = (ImageView) row.findViewById(R.id.IV_MoveShow_list);

        holder._position = position;
        PosViewMap.put(position, row);



        row.setTag(holder);



        FileItem item = getItem(position);
        holder.Move_Name.setText(item.getname());

        if (item.gettype().equals("file")) {

            // A non-empty thumbnail path is decoded in full on the calling thread and cropped to
            // fill the image view.
            if (!item.getThumbnailPath().equals("")) {
                String fileName = item.getThumbnailPath();
                Bitmap bm = BitmapFactory.decodeFile(fileName);
                holder.Move_img.setImageBitmap(bm);
                holder.Move_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // The white background is set only in this branch, so folder rows keep the
                // layout's background.
                holder.Move_img.setImageResource(R.drawable.file);
                holder.Move_img.setBackgroundColor(Color.WHITE);
            }


        } else {
            holder.Move_img.setImageResource(R.drawable.folder);
        }

        holder._position = position;


        return row;


    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first stops PosViewMap from holding rows built for the previous data.
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }

    public static class DeviceHolder {
        TextView Move_Name;
        ImageView Move_img;
        int _position;


    }


}
