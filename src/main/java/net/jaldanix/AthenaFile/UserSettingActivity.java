/*
 * Lets the user create a new account or edit an existing one, stored in the shared
 * libUniFileTransfer application object. onCreate picks the mode from the launching Intent. With
 * extras, it loads the user at index "ID" into the form and sets m_nType to 0. Without extras, it
 * fills in a default share path for the server OS type and sets m_nType to 1. Save checks the
 * fields, writes the changes into the SDK user list, shows a spinner and starts a ProgressThread
 * that calls SaveGWConfig off the UI thread. The thread posts its result to Handler, which after a
 * successful edit moves the per-user preference and offline-cache files to names built from the
 * new user name and password hash, then closes the screen.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jaldanix.SDK.libUniFileTransfer;

public class UserSettingActivity extends Activity  {

	private EditText m_edtUserName;
	private EditText m_edtPassword;
	private EditText m_edtSharePath;
	private Button m_btnSave;
	private ImageView m_IVback;
	private ImageView m_IV_Iclauncher;
	private TextView m_lblapp_name;
	private Button m_btn_path;
	private TextView m_listpath_title;
	private ListView m_lv_pathlist;	
	private Button m_browse;
	private Button m_btnInfo;
	public libUniFileTransfer m_SDK; //reference to the UniFileTransfer SDK Object.
	/**
	 * User being edited, taken from m_SDK.m_lstUsers; it stays null in new-user mode.
	 */
	public libUniFileTransfer.JUserItem m_pCurrUser; 
	/**
	 * Index into m_SDK.m_lstUsers from the "ID" extra; if the extra is absent, Bundle.getInt gives
	 * 0.
	 */
	public int m_nID;
		
	private RadioGroup m_rdoGroupRole;
	
	private RadioButton m_rdoDU;
	private RadioButton m_rdoD;
	private RadioButton m_rdoU;
	
	/**
	 * Spinner built by bulideDialog(8) and dismissed by Handler once the save result arrives.
	 */
	private ProgressDialog progDialog;
	/**
	 * Read by Handler to tell a new-user save from an edit, and by the cancel listener to
	 * interrupt the save.
	 */
	private ProgressThread progThread;
	
	/**
	 * Default share paths, chosen in onCreate by the SDK's OS type string "W", "L" or "A".
	 */
	private String DefaultWpath="C:\\Athena File Sharing Software\\FileSharePath";
	private String DefaultLpath="/home/FileSharePath";
	private String DefaultApath="";
	
	/**
	 * User name and stored password hash as they were when loaded; after an edit they rebuild the
	 * old file names.
	 */
	private String UserTemp="";
	private String PwdTemp="";
		
	/**
	 * Set from the "VIAIP" preference, and only in edit mode; it gates the file moves after an
	 * edit.
	 */
	private Boolean ViaIP=false;
	
	/**
	 * When true, a successful edit also updates the SDK's current login name and password.
	 */
	private Boolean needTochangeUser=false;
	
	private String PACKAGE_NAME="";
	private AlertDialog dialog;
	
	private List<String> m_lstsz_PathHistory_local = null; 
	
	public UserSettingActivity myself;
	public String m_szTest;
	public String m_szClientPath = "/sdcard";
	public String m_firstszClientPath = "/sdcard";
	public int m_nType = -1; // 0: Modify 1:New
	
	public static String m_szSysSharePath = "";
	public static String m_szFileSharePath;
	
	/**
	 * Placeholder shown in the password field; if it is still there on save, the stored hash is
	 * kept.
	 */
	public String m_szTempPwd = "******";
	
	/**
	 * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so until a value is chosen no
	 * orientation is forced.
	 */
	private int m_nOrientation = -1;
	private String HermesID;
	private String DeviceName;
	private String DeviceIP;
		
	/**
	 * One handler for every clickable view; it dispatches by comparing the view reference.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v)
		{		
			if(v == m_btnSave)
			{
				// Only this emptiness check trims; edit mode later stores the untrimmed text,
				// while new-user mode trims before checking for duplicates.
				String szValue = m_edtUserName.getText().toString().trim();
				if(szValue.isEmpty())
				{
					bulideDialog(2);
					return;
				}
				
				// Not trimmed, so a path of only spaces passes this check.
				szValue = m_edtSharePath.getText().toString();
				if(szValue.isEmpty())
				{
					bulideDialog(3);
					return;
				}
				
				int nRole = 0;
				if(m_nType == 0)
				{
					if(m_pCurrUser != null)
					{
						String szUserName = m_edtUserName.getText().toString();
						// The duplicate check is skipped when the name is unchanged, so keeping
						// your own name is not a clash.
						if(!szUserName.equals(m_pCurrUser.m_szUserName) && CheckUserName(szUserName))
						{
							bulideDialog(5);
							return;
						}
						m_pCurrUser.m_szUserName = szUserName;
						
						m_pCurrUser.m_szSharePath = m_szSysSharePath;
						
						String szSharePath = m_edtSharePath.getText().toString();
						m_pCurrUser.m_szSharePath = szSharePath;
						
						szValue = m_edtPassword.getText().toString(); 
						// Any text other than the placeholder is hashed, including an empty field;
						// typing "abc" stores MD5Encode("abc").
						if(szValue.compareTo(m_szTempPwd) != 0){
							m_pCurrUser.m_szPassword = m_SDK.MD5Encode(szValue);	
						}					
						   
						// the role is left unchanged when no radio button is checked
						if(m_rdoDU.isChecked())
							m_pCurrUser.m_nRole = 0;
						else if(m_rdoD.isChecked())
							m_pCurrUser.m_nRole = 1;
						else if(m_rdoU.isChecked())
							m_pCurrUser.m_nRole = 2;
							
						bulideDialog(8);
						// The user object is already changed in place, so the thread only has to
						// persist the whole config.
						progThread = new ProgressThread(Handler, ProgressThread.m_Modify); 
						progThread.start();						
					
					}
					
				}
				else if(m_nType == 1)
				{
					String szUserName = m_edtUserName.getText().toString().trim();
					if(CheckUserName(szUserName))
					{
						bulideDialog(5);
					}
					else 
					{
						String szSharePath = m_edtSharePath.getText().toString();
						String szPassword = m_edtPassword.getText().toString();
						
						Log.i("",szSharePath);
						
						if(m_rdoDU.isChecked())
							nRole = 0;
						else if(m_rdoD.isChecked())
							nRole = 1;
						else if(m_rdoU.isChecked())
							nRole = 2;
						
						// Receives the plain password; nRole stays 0 if no radio button is
						// checked.
						m_SDK.AddUser(szUserName, szSharePath, szPassword, nRole);
						
						bulideDialog(8);
						progThread = new ProgressThread(Handler, ProgressThread.m_New); 
						progThread.start();
					}
				}
			}
			else if( v == m_IVback || v == m_IV_Iclauncher || v == m_lblapp_name)
			{			
				// Closes without calling setResult, unlike the Back key, which sets result 10.
				myself.finish();
				
			}else if(v ==m_browse)
			{
				Intent intent = new Intent(UserSettingActivity.this, PathListActivity.class);
				// Request code 11 is matched in onActivityResult to read the chosen path.
				startActivityForResult(intent, 11);
			}else if(v == m_btnInfo){
				String strTmp = HermesID;
				// An empty ID is shown as the bracketed "no Hermes" label.
				if(HermesID.equals(""))
					strTmp = "("+getString(R.string.lblTitleNoHermes)+")";
				
				showAlertDialog(getString(R.string.app_name),
						getString(R.string.lblVersion)+" "+Common.m_strProductVer+"\n\n"+
						getString(R.string.lblHermesID)+":\n"+
						strTmp+"\n\n"+
						getString(R.string.lblCopyRights), R.drawable.ic_launcher);				
			}
		}
	};
	
	/**
	 * Built as a field while the activity is created, so it is bound to the main thread's looper
	 * and handleMessage can touch views.
	 */
	Handler Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getBoolean gives false when the key is missing, which counts as failure.
			Boolean result = msg.getData().getBoolean("result");
			
			if (progThread.mState == ProgressThread.m_New) {
				if(result)
				{
					myself.finish();
				}else{
					bulideDialog(6);			
				}
				
			}else if(progThread.mState == ProgressThread.m_Modify){
				if(result)
				{
					String defaultSharepreferdencePath="/data/data/"+getApplicationContext( ).getPackageName( )+"/shared_prefs/";
					String extStorage=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+PACKAGE_NAME+"/OfflineTemp/";
					
					// Files are moved only if the name changed or a new password was typed.
					if(!UserTemp.equals(m_pCurrUser.m_szUserName)||!m_edtPassword.getText().toString().equals(m_szTempPwd)){
						Log.e("CK",ViaIP+"||"+DeviceIP+"||"+DeviceName+"||"+HermesID);
						// DeviceIP and DeviceName default to "" rather than null, so the null
						// checks pass whenever edit mode read the preferences.
						if(ViaIP&&DeviceIP!=null&&DeviceName!=null){
							String sourcefile="",destfile="";
							
							sourcefile=defaultSharepreferdencePath+DeviceName+"[U]"+DeviceIP+"[U]"+UserTemp+"[U]"+PwdTemp+".xml";
							destfile=defaultSharepreferdencePath+DeviceName+"[U]"+DeviceIP+"[U]"+m_pCurrUser.m_szUserName+"[U]"+m_pCurrUser.m_szPassword+".xml";
							replaceFile(sourcefile,destfile);			
	
	
							// Offline-cache folders are keyed without the password, so only a name
							// change gives them a new path.
							sourcefile=extStorage+DeviceName+"[U]"+DeviceIP+"[U]"+UserTemp;
							destfile=extStorage+DeviceName+"[U]"+DeviceIP+"[U]"+m_pCurrUser.m_szUserName;																	
							renameFile(sourcefile,destfile);		

							if(needTochangeUser){							
								// The SDK keeps the plain password typed here, not the hash.
								m_SDK.userID_now=m_pCurrUser.m_szUserName;
								if(!m_edtPassword.getText().toString().equals(m_szTempPwd))
									m_SDK.userPWD_now=m_edtPassword.getText().toString();
							}
							Log.e("Compare",sourcefile+"\n"+destfile);
						}				
					}
					myself.finish();
				}else{
					bulideDialog(4);
				}
			}
			// Reached on every branch, so the spinner closes after success and after failure
			// alike.
			progDialog.dismiss();
		}
	};
		
	
	/**
	 * Every branch is empty; the role is read from the buttons only when Save is clicked.
	 */
	private RadioGroup.OnCheckedChangeListener rdoListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(m_rdoDU.isChecked())
			{
				
			}else if(m_rdoD.isChecked()){
				
			}else if(m_rdoU.isChecked()){
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		setTitle(R.string.app_name);
		
		PACKAGE_NAME = getApplicationContext().getPackageName();
		// The application object must be a libUniFileTransfer, or this cast throws.
		m_SDK = (libUniFileTransfer) getApplicationContext();
		
		m_edtUserName = (EditText) findViewById(R.id.editText1);
		m_edtSharePath = (EditText) findViewById(R.id.editText2);
		m_edtPassword = (EditText) findViewById(R.id.editText3);
		
		m_rdoGroupRole = (RadioGroup) findViewById(R.id.radioGroup1);
		m_rdoGroupRole.setOnCheckedChangeListener(rdoListener);
		
		m_rdoDU = (RadioButton) findViewById(R.id.radio0);
		m_rdoD = (RadioButton) findViewById(R.id.radio2);
		m_rdoU = (RadioButton) findViewById(R.id.radio1);
		
		m_btnSave = (Button) findViewById(R.id.button1);
		m_btnSave.setOnClickListener(listener);
		m_IVback = (ImageView) findViewById(R.id.IVback);
		m_IV_Iclauncher = (ImageView) findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView) findViewById(R.id.lblapp_name);
		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(listener);
		m_IVback.setOnClickListener(listener);
		m_IV_Iclauncher.setOnClickListener(listener);
		m_lblapp_name.setOnClickListener(listener);
        
		myself = this;
		
		m_browse = (Button)findViewById(R.id.but1);
		m_browse.setOnClickListener(listener);
		
        Bundle bundle = getIntent().getExtras(); //Data from the previous screen ...
      
        m_szSysSharePath = m_SDK.m_szSysSharePath;
        
        if(bundle != null) //<- is there any extra data info ?
        {
        	HermesID=bundle.getString("HermesID");
        	needTochangeUser=bundle.getBoolean("needTOchangeUser");
		    m_nID = bundle.getInt("ID"); 
		    // get throws if m_nID is outside the list; a null entry skips all of the form setup.
		    m_pCurrUser = m_SDK.m_lstUsers.get(m_nID);
		    
		    if(m_pCurrUser != null)
		    {
		    	m_szFileSharePath=m_pCurrUser.m_szSharePath;
		    	Log.d("", m_pCurrUser.m_szSharePath);
		    	m_edtUserName.setText(m_pCurrUser.m_szUserName);
		    	UserTemp=m_pCurrUser.m_szUserName;
		    	m_edtPassword.setText(m_szTempPwd); //"******", using a fake password
		    	PwdTemp=m_pCurrUser.m_szPassword;
		    	m_edtSharePath.setText(m_szFileSharePath);
		    	if(m_pCurrUser.m_nRole == 0)
		    		m_rdoDU.setChecked(true);
		    	else if(m_pCurrUser.m_nRole == 1)
		    		m_rdoD.setChecked(true);
		    	else if(m_pCurrUser.m_nRole == 2)
		    		m_rdoU.setChecked(true);
		    	// The share path can't be typed in either mode; only the browse result changes it.
		    	m_edtSharePath.setEnabled(false);
		    	m_nType = 0; //Edit User
		    	
		    	SharedPreferences share = getSharedPreferences("ATHENA_FILE_PREF", 0);
		    	DeviceName=share.getString("HERMESDEVICENAME", "");
		    	DeviceIP=share.getString("SERVERIP", "");
		    	ViaIP=share.getBoolean("VIAIP", false);		    
		    }
        }else{
        	m_edtSharePath.setEnabled(false);
        	// An OS type other than "W", "L" or "A" leaves the path field empty.
        	if(m_SDK.m_szOSType.equals("W"))
        	{
        		m_edtSharePath.setText(DefaultWpath );
        	}
        	else if(m_SDK.m_szOSType.equals("L"))
        	{
        		m_edtSharePath.setText(DefaultLpath);
        	}
        	else if(m_SDK.m_szOSType.equals("A"))
        	{
        		m_edtSharePath.setText(DefaultApath);
        	}
        	
        	m_btnInfo.setVisibility(View.GONE);
        	
        	m_nType = 1; //New User
        }
	}
	
	/**
	 * On the first change it stores the opposite of the orientation now reported by the resources.
	 * Every later change requests that same stored value. If the orientation is neither landscape
	 * nor portrait, the value stays -1 (unspecified).
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(m_nOrientation == -1){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		setRequestedOrientation(m_nOrientation);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	        // A held key's repeat events are ignored. The super call still runs after finish.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	  //set result (due to Back)
	    	  Intent intent = new Intent();
	    	  myself.setResult(10, intent);
	    	  myself.finish();//close activity
	  	   }
	    return super.onKeyDown(keyCode, event);
	}	

	//====================================================================================
	//	Menu
	//====================================================================================
	public boolean onCreateOptionsMenu(Menu menu){	
		super.onCreateOptionsMenu(menu);
		try{
			// Item id 1 is handled in onOptionsItemSelected.
			menu.add(0, 1, 0, getString(R.string.lblAbout)).setIcon(android.R.drawable.ic_menu_info_details);
		}catch(Exception err){

		}
		
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 1: //About
			bulideDialog(1);
			break;
		}		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case 11: //result code for the path
				Bundle bundle = data.getExtras();
				// The PathListActivity result uses the literal string "null" to mean no path was
				// picked, and the field is then left as it was.
				if(!bundle.getString("ReturnPath").equals("null"))
					m_edtSharePath.setText(bundle.getString("ReturnPath"));
			break;
		}
		
	}
	
	/**
	 * Linear, case-sensitive exact match over all SDK users, skipping null entries; true on the
	 * first match.
	 */
	public boolean CheckUserName(String szUserName)
	{
		int i, nCount =0;
		boolean bFound = false;
		nCount = m_SDK.m_lstUsers.size();
		for(i=0; i < nCount; i++)
		{
			libUniFileTransfer.JUserItem user = m_SDK.m_lstUsers.get(i);
			if( user == null) continue;
			
			if(szUserName.compareTo(user.m_szUserName) == 0)
			{
				bFound = true;
				break;
			}
		}
		return bFound;
	}
	
	/**
	 * Ids 2 to 6 show an alert and return null; id 8 builds, shows and returns the save spinner.
	 */
	protected Dialog bulideDialog(int id)
	{
		ProgressDialog dialog = null;
		switch(id)
		{
		case 2:
				showAlertDialog(getString(R.string.lblWarningTitle), getString(R.string.lblUserNameIsNaMseeage), android.R.drawable.ic_dialog_alert);
				break;
		case 3:
				showAlertDialog(getString(R.string.lblWarningTitle), getString(R.string.lblSharePathIsNaMseeage), android.R.drawable.ic_dialog_alert);
				break;
		case 4:
				showAlertDialog(getString(R.string.lblErrorTitle), getString(R.string.lblModifyUserFailedMseeage), android.R.drawable.ic_dialog_alert);
				break;
		case 5:
				showAlertDialog(getString(R.string.lblWarningTitle), getString(R.string.lblUserExistMseeage), android.R.drawable.ic_dialog_alert);
			  				break;
		
		case 6:
				showAlertDialog(getString(R.string.lblErrorTitle), getString(R.string.lblAddUserFailedMseeage), android.R.drawable.ic_dialog_alert);
			break;
		case 8:							
				progDialog = null; 
				progDialog = new ProgressDialog(this);
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage(getString(R.string.lblSaving));
				progDialog.setOnCancelListener(dlgCancelQueryListener);
				// Back may cancel the spinner, which runs dlgCancelQueryListener, but a touch
				// outside does not.
				progDialog.setCanceledOnTouchOutside(false);
				progDialog.setCancelable(true);
				progDialog.show();
				dialog = progDialog;		
				break;			
		}
		return dialog;
	}
	

	/**
	 * interrupt only sets the thread's flag, and run never checks it, so the result message is
	 * still sent.
	 */
	private DialogInterface.OnCancelListener dlgCancelQueryListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			progThread.interrupt(); //interrupt the Thread
		}
	};
	
	/**
	 * Runs one config save and reports the outcome; mState records whether it followed a new-user
	 * save or an edit.
	 */
	private class ProgressThread extends Thread {

		Handler mHandler;
		static final int m_New = 1;
		static final int m_Modify= 2;
		private int mState;

		ProgressThread(Handler h, int state) {
			mHandler = h;
			mState = state;
		}

		public void run()
		{
			// set result before the handler
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			
			// A return of 0 means success; any other value is reported as failure.
			if (m_SDK.SaveGWConfig() == 0){
				b.putBoolean("result", true);
			}else{
				b.putBoolean("result", false);
			}
	
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	// Copy file, then delete the source
	private void replaceFile(String Source,String Dest){
		try{
			int bytesum=0;
			int byteread=0;
			File Source_file=new File(Source);
			File Dest_file=new File(Dest);
			
			if(Source_file.exists()){
				InputStream inS=new FileInputStream((Source_file));
				OutputStream outS=new FileOutputStream(Dest_file);
				byte[] buffer=new byte[1024];
				
				// read returns -1 at end of stream, which ends the loop.
				while((byteread=inS.read(buffer))>0){
					bytesum+=byteread;
					outS.write(buffer,0,byteread);
				}
				inS.close();
				outS.close();
				
				Source_file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Rename file
	private void renameFile(String Source,String Dest){
		try{
			File Source_file=new File(Source);
			File Dest_file=new File(Dest);
			
			if(Source_file.exists()){
				Source_file.renameTo(Dest_file);		
				}
			}catch(Exception e){
				e.printStackTrace();
		}
	}	
	
	private void showAlertDialog(String Title,String message,int icLauncher){
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(Title).setMessage(message).setIcon(icLauncher).
		setPositiveButton(android.R.string.ok, null).show();
	}	
	
}
