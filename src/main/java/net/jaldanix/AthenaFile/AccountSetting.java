/*
 * Lists the gateway's user accounts and lets the user add, open or delete them. The activity takes
 * the app's libUniFileTransfer instance from the application context and asks it to load the
 * gateway configuration and the user list. It then binds UserAdapter to the shared
 * m_SDK.m_lstUsers list. Add, edit, and taps on a name or icon all start UserSettingActivity;
 * edits also pass the row's ID and whether it matches the signed-in UserID. Deleting goes through
 * a confirmation dialog that removes the item, saves the configuration and reloads the list, and
 * onStart reloads it again whenever the screen comes back into view.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.SDK.libUniFileTransfer.JUserItem;

public class AccountSetting extends Activity implements View.OnClickListener
{
	/**
	 * Shared SDK object; its m_lstUsers list is the data that the adapter's count, item and row
	 * methods read.
	 */
	private libUniFileTransfer m_SDK;
	
	/**
	 * List position of the row awaiting delete confirmation, or -1 when none; set by DeleteUser
	 * and cleared by the dialog's OK handler.
	 */
	public int m_nUserID = -1;
	
	private ImageButton m_btnInfo;
	
    private ImageView m_back1,m_back2;
    private TextView app_name;
    private ImageButton m_btnadd;
    private ListView lst_User;
    private UserAdapter adapter;
    private String HermesID,UserID,UserPWD;
	/**
	 * False until the first onStart, so that start skips the reload onCreate has just done.
	 */
	private Boolean first = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        
        // Extras from the launching screen; HermesID, UserID and UserPWD stay null when no bundle
        // was passed.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
        	HermesID = bundle.getString("HermesID");
        	UserID = bundle.getString("UserID");
        	UserPWD = bundle.getString("UserPWD");
        }
        
        m_btnInfo = (ImageButton)findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(AccountSetting.this);
        
        m_SDK = (libUniFileTransfer)getApplicationContext();
    	
        // Configuration is fetched before the user list is loaded, and the adapter below is
        // created only after both, so its first draw sees the loaded list.
        m_SDK.GetGWConfig();
		m_SDK.LoadUsersList();
        
        m_back1 = (ImageView)findViewById(R.id.UABack);
        m_back1.setOnClickListener(this);
        
        m_back2 = (ImageView)findViewById(R.id.Icluncher);
        m_back2.setOnClickListener(this);
        
        app_name = (TextView)findViewById(R.id.lblapp_name);
        app_name.setOnClickListener(this);
        
        m_btnadd = (ImageButton)findViewById(R.id.but_add);
        m_btnadd.setOnClickListener(this);
        
        lst_User = (ListView)findViewById(R.id.listview_user);
        
		adapter = new UserAdapter(this, m_SDK.m_lstUsers);
        lst_User.setAdapter(adapter);
        
        adapter.notifyDataSetChanged();
    }
    
	@Override
	public void onClick(View v) 
	{
		// The two back images and the title all close the screen.
		if(v == m_back1 || v == m_back2 || v == app_name)
		{
			AccountSetting.this.finish();
		}
		else if(v == m_btnadd)
		{
			Intent intent = new Intent(AccountSetting.this, UserSettingActivity.class);
			startActivity(intent);
		}
		else if (v == m_btnInfo)
		{
			// An empty HermesID is shown as a bracketed placeholder in the about dialog.
			String strTmp = HermesID;
			if(HermesID.equals(""))
				strTmp = "("+getString(R.string.lblTitleNoHermes)+")";
			
			showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion)+" "+Common.m_strProductVer+"\n\n"+getString(R.string.lblHermesID)+":\n"+strTmp+"\n\n"+getString(R.string.lblCopyRights), R.drawable.ic_launcher);
		}
	}
    
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("Accountsetting",""+first);
		// The first start follows onCreate, which already loaded the data; later starts, such as
		// returning from UserSettingActivity, reload the configuration and user list and refresh
		// the rows.
		if(!first)
    	{
    		first = true;
    	}
    	else
    	{
    		Log.e("Accountsetting","onStart");
        	m_SDK.GetGWConfig();
    		m_SDK.LoadUsersList();
    		adapter.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Caches a row's child views in its tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder
    {
    	ImageView imageView;
    	TextView textView;
    	Button button_delete;
    	Button button_edit;
    }
	
	/**
	 * Binds rows to the SDK's user list. The constructor copies the passed list into user_list,
	 * but the count, item and row lookups read m_SDK.m_lstUsers live, so after the list is
	 * reloaded a notifyDataSetChanged call is enough to show the new rows.
	 */
	public class UserAdapter extends BaseAdapter
	{
		private List<JUserItem> user_list;
    	private LayoutInflater mInflater;
    	
    	public UserAdapter(Context context,List<JUserItem> userList)
    	{
    		mInflater = LayoutInflater.from(context);
    		
    		if (user_list == null)
    		{
    			user_list = new ArrayList<JUserItem>();
			}
    		else
    		{
    			user_list.clear();
    		}
    		user_list.addAll(userList);
    		Log.d("UserAccount List", "User_list size = " + user_list.size());
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return m_SDK.m_lstUsers.size();
    	}
		
    	@Override
    	public Object getItem(int position)
    	{
    		return m_SDK.m_lstUsers.get(position);
    	}
		
    	@Override
    	public long getItemId(int position)
    	{
    		// Row IDs are just positions, so they shift when a user is removed.
    		return position;
    	}
		
    	@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.user_item, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.User_Item_image);
				holder.textView = (TextView)convertView.findViewById(R.id.User_item_Name);
				holder.button_delete = (Button)convertView.findViewById(R.id.User_Item_delete);
				holder.button_edit = (Button)convertView.findViewById(R.id.User_Item_edit);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			// Every listener below is set again on each bind because a recycled row may now show
			// another user; the closures capture this item and position.
			final JUserItem item = m_SDK.m_lstUsers.get(position);
			holder.textView.setText(item.m_szUserName);
			holder.textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(AccountSetting.this, UserSettingActivity.class); 
					Bundle bundle = new Bundle();  
					bundle.putString("TYPE", "MODIFY");
					bundle.putInt("ID", item.m_nID);
					bundle.putString("HermesID", HermesID);
					// needTOchangeUser is true when the row's name equals the UserID extra; a null
					// UserID yields false.
					if(item.m_szUserName.equals(UserID))
						bundle.putBoolean("needTOchangeUser", true);
					else
						bundle.putBoolean("needTOchangeUser", false);
					intent.putExtras(bundle); 
					startActivity(intent);
				}
				
			});
			
			// The entry named exactly "User" is shown read-only: name disabled so it takes no
			// clicks, edit and delete hidden, greyed icon. Both branches set every property so a
			// recycled row does not keep the previous user's state.
			if(item.m_szUserName.equals("User"))
			{
				holder.textView.setEnabled(false);
				holder.button_delete.setEnabled(false);
				holder.button_delete.setVisibility(View.GONE);
				holder.button_edit.setVisibility(View.GONE);
			}
			else
			{
				holder.textView.setEnabled(true);
				holder.button_delete.setEnabled(true);
				holder.button_delete.setVisibility(View.VISIBLE);
				holder.button_edit.setVisibility(View.VISIBLE);
			}
			if(item.m_szUserName.equals("User"))
			{
				holder.imageView.setEnabled(false);
				holder.imageView.setImageResource(R.drawable.ic_user_unselect);
			}
			else
			{
				holder.imageView.setEnabled(true);
				holder.imageView.setImageResource(R.drawable.ic_user);
			}
			
			// The icon and the edit button open the same MODIFY screen as a tap on the name.
			holder.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(AccountSetting.this, UserSettingActivity.class); 
					Bundle bundle = new Bundle();  
					bundle.putString("TYPE", "MODIFY");
					bundle.putInt("ID", item.m_nID);
					bundle.putString("HermesID", HermesID);
					if(item.m_szUserName.equals(UserID))
						bundle.putBoolean("needTOchangeUser", true);
					else
						bundle.putBoolean("needTOchangeUser", false);
					intent.putExtras(bundle); 
					startActivity(intent);
				}
				
			});
			
			holder.button_edit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(AccountSetting.this, UserSettingActivity.class); 
					Bundle bundle = new Bundle();  
					bundle.putString("TYPE", "MODIFY");
					bundle.putInt("ID", item.m_nID);
					bundle.putString("HermesID", HermesID);
					if(item.m_szUserName.equals(UserID))
						bundle.putBoolean("needTOchangeUser", true);
					else
						bundle.putBoolean("needTOchangeUser", false);
					intent.putExtras(bundle); 
					startActivity(intent);
				}
				
			});
			
			holder.button_delete.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View arg0)
				{
					// Passes the row position, not the user's m_nID; DeleteUser treats its
					// argument as a list index.
					DeleteUser(position);
				}
            });
			
			return convertView;
		}
		
	}
	
	public void DeleteUser(int nID)
	{
		// Stored in a field so the OK handler, which runs later, knows which row to remove.
		m_nUserID = nID;
		
		AlertDialog.Builder m_alertbBuilder = new AlertDialog.Builder(this);
		m_alertbBuilder.setTitle(getString(R.string.lblWarningTitle)).setMessage(getString(R.string.lblDeleteUserMsg));
		m_alertbBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Reset to -1 right after reading so the pending deletion is consumed once.
				if(m_nUserID != -1)
				{
					JUserItem item = m_SDK.m_lstUsers.get(m_nUserID);
					m_nUserID = -1;
					
					if(item != null)
					{
						m_SDK.m_lstUsers.remove(item);
						Log.e("m_lstUsers",""+m_SDK.m_lstUsers.size());
						// A non-zero result from SaveGWConfig is treated as failure and reported;
						// the reload that follows runs either way, so the list shows what the SDK
						// loads afterwards.
						if(m_SDK.SaveGWConfig() != 0)
							showAlertDialog(getString(R.string.lblErrorTitle), getString(R.string.lblDeleteFailedWarningMessage), android.R.drawable.ic_dialog_alert);
						m_SDK.GetGWConfig();
				        m_SDK.LoadUsersList();
				        adapter.notifyDataSetChanged();
					}
				}
			}
		});
		// Cancel only closes the dialog and leaves m_nUserID set; the next DeleteUser call
		// overwrites it.
		m_alertbBuilder.setNegativeButton(getString(R.string.cCancle), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		}).create();
		m_alertbBuilder.show();
	}
	
	/**
	 * One-button message dialog with the given title, text and icon.
	 */
	private void showAlertDialog(String Title, String message, int icLauncher)
	{	
		new AlertDialog.Builder(this).setTitle(Title)
		.setMessage(message)
		.setIcon(icLauncher)
		.setPositiveButton(R.string.cOK, null).show();
	}
}
