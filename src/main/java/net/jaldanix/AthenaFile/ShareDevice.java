/*
 * Shows the friends a device can be shared with and sends a share request for one device to a web
 * service. onCreate reads deviceId and HermesID from the intent extras, then starts a background
 * thread that runs getListRunnable, whose reply listHandler parses on the UI thread. listHandler
 * drops entries nicknamed "UShow", sorts the rest by nickname and appends them to Friendlist,
 * which the adapter reads. The OK button (checked friends) or the add button (typed address) sets
 * invite_by_list, clears inviteEmails and starts inviterRunnable on another thread.
 * inviterRunnable posts the service reply to inviteHandler, which shows a result dialog that
 * closes the screen.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareDevice extends Activity {
    private ImageView btn_titleback1;
    private ImageView btn_titleback2;
    private ImageButton m_btnInfo;
    private Button m_btnOK;
    private Button m_btnadd;
    private ListView ls_friends; 
    private FriendsAdapter adapter;//adapter for friendList
    private EditText txt_emailinput;
    /**
     * Comes from the "deviceId" extra; when it is null no request is made and the screen only
     * shows a notice.
     */
    private String deviceId;
    /**
     * Rebuilt for each request: emptied on the UI thread, then filled by inviterRunnable on its
     * worker thread.
     */
    private List<String> inviteEmails;//share to whom.
    /**
     * The list the adapter actually counts and draws; it only receives entries after they have
     * been sorted.
     */
    private ArrayList<FriendItem> Friendlist;//friendslist
    /**
     * Staging list for parsed entries before sorting; "UShow" entries never reach it.
     */
    private ArrayList<FriendItem> Tempfriendlist;//friendslist(exclude "UShow")
    /**
     * Chooses the source for inviterRunnable and is set before its thread starts: true takes
     * checked friends, false takes the typed address.
     */
    private Boolean invite_by_list=true;//share to who, from txt or friendlist?!
    /**
     * Starts at -1, which equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so the first
     * configuration change records a value.
     */
    private int m_nOrientation = -1;
    private String HermesID;
    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class Holder
    {
    	CheckBox ischecked;
    	TextView  nickname;
    	TextView  emailaddress;
    }
    
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_devices); 
        btn_titleback1 = (ImageView)findViewById(R.id.titleback1);
        btn_titleback1.setOnClickListener(btnListener);
        btn_titleback2 = (ImageView)findViewById(R.id.titleback2);
        btn_titleback2.setOnClickListener(btnListener);
        m_btnInfo=(ImageButton)findViewById(R.id.btnInfo);
        m_btnInfo.setOnClickListener(btnListener);
        m_btnOK=(Button)findViewById(R.id.btn_OK);
        m_btnOK.setOnClickListener(btnListener);
        m_btnadd=(Button)findViewById(R.id.btn_list_add);
        m_btnadd.setOnClickListener(btnListener);
        txt_emailinput=(EditText)findViewById(R.id.txt_eMailAddress);
        ls_friends=(ListView)findViewById(R.id.listFriends);
        Bundle bundle=this.getIntent().getExtras();
        if(bundle!=null)
        {
        	deviceId=bundle.getString("deviceId");
        	HermesID=bundle.getString("HermesID");
        }
        // Both lists exist before the adapter is built, so getCount works while the list request
        // is still pending.
        if(Friendlist==null)
        	Friendlist=new ArrayList<FriendItem>();
        else
        	Friendlist.clear();
        if(Tempfriendlist==null)
        	Tempfriendlist=new ArrayList<FriendItem>();
        else
        	Tempfriendlist.clear();
        // The adapter keeps its own copy, but its count and rows come from the Friendlist field,
        // so entries appended later show after notifyDataSetChanged.
        adapter=new FriendsAdapter(this ,Friendlist);
        ls_friends.setAdapter(adapter);
        adapter.notifyDataSetChanged();      
        if (deviceId==null){//something wrong with device id?!
        	new AlertDialog.Builder(this).setTitle(getString(R.string.cInformation)).setMessage(getString(R.string.lblNoFriends))
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	ShareDevice.this.finish();
                }
            }).show();
        }
        else{
        	// The web request runs on its own thread; the handler then applies the reply on the
        	// UI thread.
        	new Thread(getListRunnable).start();//get the friendlist of myself
        }
    }
    private boolean CheckEmailFromat(){//if the format is right?!
    	boolean result=false;
    	String emailString=txt_emailinput.getText().toString();
    	Pattern emailPattern = Patterns.EMAIL_ADDRESS;  
        result=emailPattern.matcher(emailString).matches();  
    	return result;
    }
    /**
     * OK only dismisses this dialog; the screen stays open, unlike the result dialogs.
     */
    private void showAlertDialog(String Title, String message, int Icon) {
 		new AlertDialog.Builder(this)
 				.setTitle(Title).setMessage(message)
 				.setIcon(Icon)
 				.setPositiveButton(android.R.string.ok,
 						new DialogInterface.OnClickListener() {
 							@Override
 							public void onClick(DialogInterface dialog,
 									int which) {
 							}
 						}).show();
 	}
	/**
	 * Picks the action by comparing the clicked view with the stored widgets.
	 */
	private OnClickListener btnListener = new OnClickListener(){//listener to the buttons
		@Override
		public void onClick(View v)
		{
			if (v == btn_titleback1||(v==btn_titleback2))
				finish();
			else if(v==m_btnOK)//share by CheckBox
			{
				// Set before the thread starts so run() reads the right source; clearing stops a
				// second tap from resending earlier addresses.
				invite_by_list=true;
				if (inviteEmails == null){
					inviteEmails = new ArrayList<String>();
				}else{
					inviteEmails.clear();
				}
				new Thread(inviterRunnable).start();//start request
			}
			else if(v==m_btnadd)//share by TE keyin
			{
				// An invalid address starts no request and shows no message.
				if(CheckEmailFromat()){
				invite_by_list=false;
				if (inviteEmails == null){
					inviteEmails = new ArrayList<String>();
				}else{
					inviteEmails.clear();
				}
				new Thread(inviterRunnable).start();//start request
				}
			}
			else if(v==m_btnInfo)
			{
				String strTmp;
				strTmp=HermesID;
				if(HermesID.equals(""))
					strTmp="("+getString(R.string.lblTitleNoHermes)+")";
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion) + " "+ Common.m_strProductVer+"\n\n"+getString(R.string.lblHermesID)+":\n"+strTmp+"\n\n"+ getString(R.string.lblCopyRights), R.drawable.ic_launcher);
			}
		}
	};
	   /**
	    * Created on the main thread, so replies are handled there. strReturnCode starts as
	    * "E00002" and keeps it when the reply is not a JSON object or parsing fails. Only
	    * "I000062" counts as success, and either dialog's OK ends the activity.
	    */
	   private Handler inviteHandler = new Handler(){//Handler for inviteRunnable
	        public void handleMessage(Message msg){
	        	
	        	String resutlData = (String)msg.obj;
	            JSONTokener jsonTokener = new JSONTokener(resutlData);
	            String strReturnCode="E00002";
			try {
				Object object = jsonTokener.nextValue();
				if (object instanceof JSONObject) {
					// cast object into JSONObject
					JSONObject jsonUser = (JSONObject) object;
					strReturnCode=jsonUser.getString("return_code");
	            }
				else{
					// After this toast strReturnCode is still "E00002", so the failure dialog
					// below appears too; for example, a JSON array reply gives both.
					Toast.makeText(ShareDevice.this, ErrorMapping.getErrorCodeString(ShareDevice.this, "E00002"), Toast.LENGTH_LONG).show();//something wrong, internal error(or maybe null return)
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            if(!strReturnCode.equals("I000062")){//failed reason!
                new AlertDialog.Builder(ShareDevice.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.cInformation)
                .setMessage(ErrorMapping.getErrorCodeString(ShareDevice.this, strReturnCode))
                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                }).show();
            }
            else{//success reason!
            	new AlertDialog.Builder(ShareDevice.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.cInformation)
                .setMessage(R.string.lblSucceed)
                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                }).show();
            }
	        }
	    };
	    
	    private Runnable inviterRunnable = new Runnable(){//runnable responding to share devices request 
	    	
	        public void run() {
	        	if(invite_by_list)
	        	{
	        	for(int i=0;i<Friendlist.size();i++)
	        		if(Friendlist.get(i).ischoosen)
	        			inviteEmails.add(Friendlist.get(i).roleId);
	        	}
	        	else{
	        		inviteEmails.add(txt_emailinput.getText().toString());
	        	}
	        	if(inviteEmails.isEmpty()){//nobody is selected to share.
	        		// Dialogs must be built on the UI thread, hence runOnUiThread here.
	        		runOnUiThread(new Runnable() {
	        			public void run() {
	        				showAlertDialog(getString(R.string.cInformation), getString(R.string.lblNoShare), R.drawable.ic_launcher);
	        			}
	        		});
	        	}
	        	else{
		            WebServicesApi inviteDevice = new WebServicesApi(ShareDevice.this,"HDDeviceShare");
		            HashMap<String, String> p = new HashMap<String, String>();//prepare request string
		            String shareAccount="";
		            if (inviteEmails.size() != 0){
		            	for(int i=0;i<inviteEmails.size();i++){
		            		shareAccount+=inviteEmails.get(i);
		            		// A comma goes after every address except the last, so a single
		            		// address is sent with no separator.
		            		if(!(i==inviteEmails.size()-1))
		            			shareAccount+=",";
		            	}
		            }
		            p.put("device_id", deviceId);
		            p.put("share_account", shareAccount);
		            String resutlData = inviteDevice.webServiceRequest(p);
		            // The handler reads only msg.obj, the raw reply string; 1 is the what code.
		            Message message = inviteHandler.obtainMessage(1, resutlData);
		            inviteHandler.sendMessage(message);
	        	}
	        }
	    };
	    /**
	     * String.compareTo is case-sensitive and compares char values, so "Zoe" sorts before
	     * "adam".
	     */
	    Comparator<FriendItem> comparator =  new Comparator<FriendItem>() {//sort the array FriendList based on their names
		public int compare(FriendItem lhs, FriendItem rhs) {  
             return lhs.nickName.compareTo(rhs.nickName);//sort the friendlist based on names!
        }  
	    };
    	/**
    	 * Runs on the UI thread. "I00004" means success: each element of "hdobj" becomes an
    	 * unchecked FriendItem. Any other code shows its mapped message in a dialog that closes
    	 * the screen.
    	 */
    	private Handler listHandler = new Handler(){//friendslist Handler
    		public void handleMessage(Message msg){
    			String resutlData = (String)msg.obj;
    			JSONTokener jsonTokener = new JSONTokener(resutlData);
	            try {
					Object object = jsonTokener.nextValue();
					if (object instanceof JSONObject) {
		            JSONObject jsonResult = (JSONObject) object;
		            String return_code=jsonResult.getString("return_code");
		            if (return_code.equals("I00004")){
		            	JSONArray tempList=jsonResult.getJSONArray("hdobj");
		            	int friend_Num=tempList.length();//Number of my friends
		            	if(friend_Num>0){
		            	for(int i=0;i<friend_Num;i++){
		            		FriendItem temp;
		            		temp=new FriendItem();
		            		temp.roleId=tempList.getJSONObject(i).getString("role_account");
		            		temp.oid=tempList.getJSONObject(i).getString("_id");
		            		temp.nickName=tempList.getJSONObject(i).getString("nick_name");
		            		temp.ischoosen=false;
		            		// The match is exact and case-sensitive, so "ushow" stays in the list.
		            		if(!temp.nickName.equals("UShow"))
		            			Tempfriendlist.add(temp);
		            		}
		            	// Sorting happens in the staging list, then entries are appended to
		            	// Friendlist in sorted order.
		            	if(!Tempfriendlist.isEmpty())
			            	{
				            	Collections.sort(Tempfriendlist, comparator);//sort FriendList by names!
				            	for(FriendItem list :Tempfriendlist)
				            			Friendlist.add(list);
			            	}
		            	}
		            }
		            else{
		            	new AlertDialog.Builder(ShareDevice.this)
		                .setIcon(R.drawable.ic_launcher)
		                .setTitle(R.string.cInformation)
		                .setMessage(ErrorMapping.getErrorCodeString(ShareDevice.this, return_code))
		                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	finish();
		                    }
		                }).show();
		            }
    			}
					else{
						Toast.makeText(ShareDevice.this, ErrorMapping.getErrorCodeString(ShareDevice.this, "E00002"), Toast.LENGTH_LONG).show();//something wrong internal error(or maybe null reference returned)
						}
				} catch (JSONException e) {
						e.printStackTrace();
				}
	            // Runs on every path, including parse failures, so the list redraws even when it
	            // is unchanged.
	            adapter.notifyDataSetChanged();//apply modifications of friendslist onto screen
	            super.handleMessage(msg);
    		}
    	};
    	/**
    	 * Does the friend list request off the UI thread and hands the reply string to
    	 * listHandler.
    	 */
    	private Runnable getListRunnable = new Runnable(){

	        public void run() {//runnable responding to the FriendList Request
	            WebServicesApi webapi = new WebServicesApi(ShareDevice.this,"HDShareFriendList");
	            HashMap<String, String> p = new HashMap<String, String>();
	            p.put("device_id", deviceId);
	            String resutlData = webapi.webServiceRequest(p); 
	            Message message = listHandler.obtainMessage(1, resutlData);
	            listHandler.sendMessage(message);
	        }
	    };
	    
	    /**
	     * Draws one row per entry in the outer Friendlist; friend_list is only a copy taken at
	     * construction.
	     */
	    public class FriendsAdapter extends BaseAdapter {//adapter for friendslist
	    	private LayoutInflater mInflater;
	    	private ArrayList<FriendItem> friend_list;
	    	public FriendsAdapter(Context contexts,ArrayList<FriendItem> friendlist) {
	    		mInflater = LayoutInflater.from(contexts);
	    		
	    		if(friend_list==null)
	    			friend_list=new ArrayList<FriendItem>();
	    		else
	    			friend_list.clear();
	    		friend_list.addAll(friendlist);
	    		Log.d("ShareDevices", "friend_list size = " + friend_list.size());
	    	}
	    	@Override
	    	public int getCount() {
	    		return Friendlist.size();
	    	}
	    	
	    	@Override
	    	public Object getItem(int position) {
	    		return Friendlist.get(position);
	    	}
	    	
	    	@Override
	    	public long getItemId(int position) {
	    		// A row's id is its position.
	    		return position;
	    	}
	    	
	    	/**
	    	 * Reuses convertView when given. White text is set only when a row is inflated and
	    	 * stays on reuse. Listeners are rebound on each call, so a reused row toggles its
	    	 * current item, not an earlier one.
	    	 */
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		Log.d("ShareDevices", "getView");
	    		final int pos=position;
	    		final FriendItem item;
	    		
	    		Holder holder;
	    		if (convertView == null) {
	    			convertView = mInflater.inflate(R.layout.item_friends, null);
	    			holder = new Holder();
	    			holder.ischecked=(CheckBox)convertView.findViewById(R.id.chk_friend);
	    			holder.nickname=(TextView)convertView.findViewById(R.id.txt_FriendNickname);
	    			holder.emailaddress=(TextView)convertView.findViewById(R.id.txt_FriendEmail);
	    			holder.nickname.setTextColor(0xFFFFFFFF);
	    			holder.emailaddress.setTextColor(0xFFFFFFFF);
	    			convertView.setTag(holder);
	    		} else {
	    			holder = (Holder) convertView.getTag();
	    		}
	    		   item= Friendlist.get(position);
	    		   holder.ischecked.setChecked(item.ischoosen);
	    		// The CheckBox already shows its new state after a tap, so this path does not call
	    		// notifyDataSetChanged.
	    		holder.ischecked.setOnClickListener(new OnClickListener(){//friend click
		    		public void onClick(View v) {
		    			  item.ischoosen=!item.ischoosen;
		    			  // Stores the same object back; the toggle above has already changed it.
		    			  Friendlist.set(pos,item);
		    			  Log.d("ShareDevices" , "Checked = " + Friendlist.get(pos).ischoosen);
		    		}
		       });
	    		holder.nickname.setText(item.nickName);
	    		// Tapping the name toggles the item and redraws the rows; for example, an
	    		// unchecked item becomes ischoosen true and getView then calls setChecked(true).
	    		holder.nickname.setOnClickListener(new OnClickListener(){//friend click
		    		public void onClick(View v) {
		    			  item.ischoosen=!item.ischoosen;
		    			  Friendlist.set(pos,item);
		    			  notifyDataSetChanged();
		    		}
		       });
	    		holder.emailaddress.setText(item.roleId);
	    		// Same toggle as the name, so tapping anywhere on the text switches the selection.
	    		holder.emailaddress.setOnClickListener(new OnClickListener(){//friend click
		    		public void onClick(View v) {
		    			  item.ischoosen=!item.ischoosen;
		    			  Friendlist.set(pos,item);
		    		      notifyDataSetChanged();
		    		}
		       });
	    		return convertView;
	    	}
	    } 
	    /**
	     * Only when the value is still unspecified, it records the opposite of the orientation
	     * after the change: a change into landscape stores PORTRAIT. After that, later changes
	     * leave it alone.
	     */
	    @Override
		public void onConfigurationChanged(Configuration newConfig) {//rotate
			super.onConfigurationChanged(newConfig);
			if (m_nOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
	 /**
	  * One friend entry: roleId is from "role_account" and is the value sent as a share target,
	  * oid is from "_id", and ischoosen is the checkbox state.
	  */
	 public class FriendItem {
		 	//item in FriendList
			String roleId;
			String oid;
			String nickName;
			boolean ischoosen;
	}
}
