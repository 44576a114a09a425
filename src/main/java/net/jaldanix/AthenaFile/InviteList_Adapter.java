/*
 * Binds InviteItem entries to rows that show a nickname and an email, with accept and refuse
 * buttons. Each row is inflated once and then recycled. Each button gets the listener the caller
 * supplied and carries the row's InviteHolder as its tag, so a shared listener can reach that
 * row's views from the clicked button.
 */
package net.jaldanix.AthenaFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class InviteList_Adapter extends ArrayAdapter<InviteItem>{
	Context m_context ;
	int ResourceId ;
	List<InviteItem> invite_list = null;
	public OnClickListener onlistener, offlistener;
	public InviteList_Adapter(Context context , int textViewResourceId, List<InviteItem> objects,OnClickListener _onlistener,OnClickListener _offlistener){
		super(context,textViewResourceId, objects);
		m_context = context ;
		ResourceId = textViewResourceId;
		invite_list = objects ;
		onlistener = _onlistener;
		offlistener = _offlistener;
	}
	
	 @Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View row = convertView;
		InviteHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(ResourceId, parent, false);
			holder = new InviteHolder();
			holder.name = (TextView) row.findViewById(R.id.InviteNickName);
			holder.email = (TextView) row.findViewById(R.id.InviteEmail);
			holder.accept = (Button) row.findViewById(R.id.acceptBtn);
            holder.accept.setOnClickListener(onlistener);
			holder.refuse = (Button) row.findViewById(R.id.refuseBtn);
            holder.refuse.setOnClickListener(offlistener);
			row.setTag(holder);
			// Both buttons are tagged with the holder so the two shared listeners can tell which
			// row was clicked; the holder stores views, not a position.
			holder.accept.setTag(holder);
			holder.refuse.setTag(holder);
			
		} else {
			// A recycled row keeps the listeners and tags set when it was inflated, so only the
			// two text fields below need rebinding.
			holder = (InviteHolder) row.getTag();
		}
		
		InviteItem item = getItem(position);
		
		
		holder.name.setText(item.getName());	
		holder.email.setText(item.getEmail());
		
		return row ;
		
	}
	
	 public static class InviteHolder {
		TextView name;
		TextView email;
		Button accept;
		Button refuse;
	}

}
