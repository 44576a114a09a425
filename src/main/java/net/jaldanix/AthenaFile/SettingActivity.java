/*
 * Settings screen that shows a three-entry menu grid and opens the chosen settings activity with
 * the user's credentials. onCreate builds the grid, reads the server and user values from the
 * intent, picks Chinese or English labels, and shows a non-cancelable login dialog. On the first
 * onStart, ProgressThread logs in to the server twice and fetches the default share folder. A
 * second thread counts down five seconds. Success is posted through the handler, which sets
 * LoginOK and dismisses the dialog. If the countdown reaches zero without LoginOK, the activity
 * finishes.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.jaldanix.SDK.libUniFileTransfer;

public class SettingActivity extends Activity implements View.OnClickListener {

	private String HermesID;
	private String UserPWD;
	private String UserID;
	private TextView app_name;
	private ImageView m_back1;
	private ImageView m_back2;
	private ImageButton m_btnInfo;
	/**
	 * Label and target class alternate: entry i has its label at index 2i and its activity class
	 * at 2i+1. For example, entry 2 reads "HermesDDS Settings" at index 4 and HermesActivity at
	 * index 5.
	 */
	private Object[] menu_list={
			"Change Password",ChangePassword.class,
			"Account Setting",AccountSetting.class,
			"HermesDDS Settings",HermesActivity.class
			};
	/**
	 * Only the labels are read from this array. The click handler always takes the class from
	 * menu_list, so both arrays must list entries in the same order.
	 */
	private Object[] menu_list_TW={//繁體中文
			"變更管理者密碼",ChangePassword.class,
			"使用者帳戶管理",AccountSetting.class,
			"HermesDDS 設定",HermesActivity.class
			};
	private CompatibleGridViewWithScrollview gridview = null;
	private int m_nOrientation = -1;
	private ProgressDialog m_progressDialogLoading;
	/**
	 * Display labels, filled in onCreate from whichever menu array matches the locale.
	 */
	private String[] list;
	/**
	 * Its length sets the grid's item count, so it must stay as long as list and the menu arrays,
	 * which hold three entries.
	 */
	private int[] image =
    	{
    		R.drawable.ic_setting_password, 
    		R.drawable.ic_menu_account_list,
    		R.drawable.ic_setting_hermesdds
        };
	
	/**
	 * Written by the login thread and the handler and read by the countdown thread, hence
	 * volatile.
	 */
	private volatile Boolean LoginOK = false;
	/**
	 * Ensures the login and countdown threads start only on the first onStart, not when the
	 * activity returns to the foreground.
	 */
	private Boolean first = true;
	private libUniFileTransfer m_SDK;
	private String ServerIP,ServerPort;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// The application object must be a libUniFileTransfer, or this cast throws
		// ClassCastException.
		m_SDK=((libUniFileTransfer)getApplicationContext());
		m_SDK.GetGWType();
	    
		m_back1=(ImageView)findViewById(R.id.SetBack1);
		m_back1.setOnClickListener(this);
		
		m_back2=(ImageView)findViewById(R.id.SetBack2);
		m_back2.setOnClickListener(this);
		
		app_name =(TextView)findViewById(R.id.lblapp_name);		
		app_name.setOnClickListener(this);
		
		gridview = (CompatibleGridViewWithScrollview)findViewById(R.id.grid_setting);
		
		GridViewAdapter gridViewAdapter = new GridViewAdapter();
        gridview.setAdapter(gridViewAdapter);
        gridview.setOnItemClickListener(new GridViewListener());
        
        // The caller is expected to supply all five extras. ServerPort must be a decimal string
        // because ProgressThread parses it, and HermesID is compared in onClick.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
        	HermesID=bundle.getString("HermesID");
            UserID=bundle.getString("UserID");
            UserPWD=bundle.getString("UserPWD");
            ServerIP=bundle.getString("ServerIP");
            ServerPort=bundle.getString("ServerPort");
        }
       
		m_btnInfo=(ImageButton)findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(this);

		// language task
		list = new String[3];
		String tag = "Setting List";
		Locale mLocale = Locale.getDefault();
		Log.i(tag, "language =\"" + mLocale.getLanguage().toString() + "\"");
		// Matches every Chinese locale by language code alone, so any "zh" region gets the
		// traditional-character labels.
		if (mLocale.getLanguage().toString().equals("zh")) {
			for (int i = 0; i < list.length; i++)
				list[i] = (String) menu_list_TW[(i * 2)];
		} else {
			for (int i = 0; i < list.length; i++)
				list[i] = (String) menu_list[(i * 2)];
		}
		
    	// Non-cancelable, so it stays up until the handler dismisses it on success or the
    	// countdown ends the activity.
    	m_progressDialogLoading = new ProgressDialog(SettingActivity.this);
        m_progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progressDialogLoading.setMessage(getString(R.string.lblLogin));
        m_progressDialogLoading.setMax(100);
        m_progressDialogLoading.setCancelable(false);
        m_progressDialogLoading.show();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The activity is finished here and the key is still passed on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        	finish();
        return super.onKeyDown(keyCode, event);
    }
    
	public void onClick(View v) {
        if(v == m_back1 || v == m_back2 || v == app_name){
             finish();
        }
        else if( v == m_btnInfo){
			String strTmp = HermesID;
			// An empty ID is shown as a bracketed "no Hermes" label instead of a blank line.
			if( HermesID.equals("") ){
				strTmp = "(" + this.getString(R.string.lblTitleNoHermes) + ")";
			}
			showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion) + " " 
				+ Common.m_strProductVer + "\n\n" 
				+ getString(R.string.lblHermesID) + ":\n" + strTmp + "\n\n" 
				+ getString(R.string.lblCopyRights), R.drawable.ic_launcher);
        	
        }
	}
	
    private void showAlertDialog(String Title,String message, int icLauncher) {
    	new AlertDialog.Builder(this).setTitle(Title).setMessage(message)
    	.setIcon(icLauncher)
        .setPositiveButton(android.R.string.ok, null).show();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
         // Only the first configuration change sets the orientation; later rotations leave the
         // recorded value unchanged.
         if(m_nOrientation==-1)
         {
	         if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	         {
	        	m_nOrientation = 1;
	         }
	         else if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT)
	         {
	        	m_nOrientation = 0;
	         }
         }
    }
    
    /**
     * Runs the network login off the UI thread and reports success through the given handler.
     */
    private class ProgressThread extends Thread {

        // Message handler for the thread
        Handler mHandler;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        public void run() {
            Log.i("", "Get Default Path Thread starting....");
            
            int ret1,ret2;
            
            // First login uses the fixed account "User" with an empty password; a result of 0
            // counts as success in the check below.
            ret1=m_SDK.LoginViaIP(ServerIP,Integer.parseInt(ServerPort), "User", "");
            
            String szXML = "<UniMSG><Path>" + m_SDK.m_szServerPath + "</Path></UniMSG>";
            Log.e("Setting", m_SDK.m_szServerPath);
            
            // The reply is stored on the application-wide SDK object, where other screens sharing
            // it can read it.
            m_SDK.DefaultShareFolder=m_SDK.SubmitRequest("GetServerFolderListByPath",szXML);
            
            
        	// A bare & would break XML built later from this value, so it is escaped as &amp;.
        	if( m_SDK.DefaultShareFolder.contains("&") ){
        		m_SDK.DefaultShareFolder = m_SDK.DefaultShareFolder.replaceAll("&", "&amp;");
            }
        	// Second login with the credentials passed in the intent; it also must return 0 for
        	// success.
        	ret2=m_SDK.LoginViaIP(ServerIP,Integer.parseInt(ServerPort), UserID, UserPWD);
        	
        	// No message is sent on failure, so the countdown in onStart decides the outcome.
        	if(ret1 == 0 && ret2 == 0 && !m_SDK.DefaultShareFolder.equals(""))
        	{
        		LoginOK = true;		                		
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("result", LoginOK);
                msg.setData(b);
                mHandler.sendMessage(msg);  
        	}
        }
    }
    protected  void onStart() 
    {
    	super.onStart();
  		// The countdown runs on its own thread, so the screen draws it while the login goes on.
  		// The activity finishes at 0 unless the login flag was set by then.
  		if(first)
		{
    		// The handler was created with the activity on the main thread, so the success message
    		// is handled on the UI thread.
    		progThread = new ProgressThread(handler);
            progThread.start();
    		first = false;
    		new Thread() { public void run() {
    		// Counts from 5 down to 0 with one-second sleeps, so the login gets about five
    		// seconds. The dialog shows the login text followed by the current digit.
    		for(int i = 5 ; i > -1 ; i-- )
    		{
    			final String szMessage = getString(R.string.lblLogin)+i;
    			runOnUiThread(new Runnable() { public void run() {
    			m_progressDialogLoading.setMessage(szMessage);
    			} });
    			// No sleep follows the zero step, so the activity is finished at once if login has
    			// not succeeded by then.
    			if(i == 0 && !LoginOK)
    			{
    				progThread.interrupt();
    				m_progressDialogLoading.dismiss();
    				finish();
    			}
    			else if(LoginOK)
        			break;
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch( Exception e)
    			{
    	
    				e.printStackTrace();
    			}
    		}
    		} }.start();
    	}
    }
    ProgressThread progThread;
    /**
     * ProgressThread only sends a message after both logins succeed, so the result read here is
     * always true.
     */
    Handler handler = new Handler() {

        // Handler receive message
    	@Override
    	public void handleMessage(Message msg) {
             Bundle bundle = msg.getData();
             LoginOK=bundle.getBoolean("result");
             m_progressDialogLoading.dismiss();
        }
    };
    
	/**
	 * Caches a cell's views in its tag so recycled cells skip findViewById.
	 */
	private class ViewHolder
	{
		ImageView imageView;
		TextView textView;
	}
	
	private class GridViewAdapter extends BaseAdapter
	{
        private LayoutInflater mInflater;
        public GridViewAdapter() {
        	mInflater = LayoutInflater.from(SettingActivity.this);
        }

		@Override
		public int getCount() {
			// The number of cells comes from the image array, not from the label array.
			return image.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder= null;
			
			// A null convertView means no recycled cell is available, so one is inflated and its
			// holder is attached.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.setting_item, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.Setting_Item_image);
				holder.textView = (TextView) convertView.findViewById(R.id.Setting_item_Name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imageView.setImageResource(image[position]);
			holder.textView.setText(list[position]);
			
			return convertView;
		}
		
	}
	
	private class GridViewListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Maps the clicked cell to its class at index position*2+1; for example, position 1
			// opens AccountSetting from index 3.
			Intent intent = new Intent(SettingActivity.this,((Class) menu_list[(position)*2+1]));
			Bundle bundle = new Bundle();
			// Only the Hermes ID and the user credentials are passed on; the server IP and port
			// are not.
			bundle.putString("HermesID",HermesID);
			bundle.putString("UserID",UserID);
			bundle.putString("UserPWD",UserPWD);
			intent.putExtras(bundle);
			SettingActivity.this.startActivity(intent);
		}
	}
	
}
