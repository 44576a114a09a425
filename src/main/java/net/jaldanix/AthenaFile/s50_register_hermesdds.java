/*
 * Runs the account registration screen: it takes an account (prefilled from Google or Facebook
 * extras), a nickname and a password typed twice, and enables OK only while the terms box is
 * checked. The click handler checks lengths and the match, saves account and nickname in the
 * shared credential store, and posts the MD5-hashed password to the "HDMemberAction" web service
 * on a worker thread. Replies are parsed on the UI thread, where the return code picks the path:
 * an error message, a follow-up "QueryUserInfo" request for a duplicate, or the Captcha screen.
 * Static activity handles let this screen finish the welcome and login screens and be finished by
 * others.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class s50_register_hermesdds extends Activity {
	
	/**
	 * Limits are in characters; the nickname check also uses max_password as its upper bound, so a
	 * nickname may be 3 to 25 characters long.
	 */
	private static final int min_nickName = 3;
	private static final int min_password = 6;
	private static final int max_password = 25;
	/**
	 * Static handle to the live instance so other screens can finish it; onDestroy clears it only
	 * while it still points at this instance.
	 */
	public static Activity s50_activity = null;
	private int m_nOrientation = -1;		
	private libUniFileTransfer m_pSDK = null;		
	private SharedPreferences prefs = null;		
	private RelativeLayout m_layoutBaseLayout = null;	
		
	private EditText editInfo0 = null;
	private EditText editInfo1 = null;
	private EditText editInfo2 = null;
	private EditText editInfo3 = null;
	
	private TextView txtTitle = null;	
	private TextView txtErrorMessage = null;
	private Button m_butOK = null;
	private CheckBox m_chkIAgree = null;
	
	private double m_dSampleRate = 100.0;	// google tracker	
	private Tracker m_tracker = null;
	private Context m_context = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s50_register_hermesdds);		
		
		// UniSDK init
		m_pSDK = (libUniFileTransfer)getApplicationContext();
		// The application object is cast to the SDK type, so it must be a libUniFileTransfer or
		// onCreate throws ClassCastException; Init runs before any MD5Encode call made by the
		// click handlers.
		m_pSDK.Init();
		Log.i("S50", "m_pSDK.Init() done");	
		
		s50_activity = this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Whole view event(Ontouch)
		m_layoutBaseLayout = (RelativeLayout)findViewById(R.id.layoutBaseLayout);	
		// Returning true consumes the touch after hiding the keyboard; editInfo1 to editInfo3 are
		// assigned later in onCreate, but touches only arrive after onCreate returns.
		m_layoutBaseLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editInfo1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editInfo2.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editInfo3.getWindowToken(), 0);
				return true;
			}
		});
		// init the credential store
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferencesCredentialStore.getInstance(prefs);
		// google tracker
		m_context = this;
		EasyTracker.getInstance().setContext(m_context);
		m_tracker = EasyTracker.getTracker();		
		m_tracker.setSampleRate(m_dSampleRate); // sampling 100%		
		
		txtTitle = (TextView)findViewById(R.id.lblTitle);		
		editInfo0 = (EditText)findViewById(R.id.editInfo0);
		// The listener is attached before editInfo1 is looked up; this only works because the
		// first text change happens at the extras prefill, after editInfo1 is assigned.
		editInfo0.addTextChangedListener(new TextWatcher(){			
		    public void beforeTextChanged(CharSequence s, int start,int count, int after){}
		    public void onTextChanged(CharSequence s, int start,int before, int count){}
		    public void afterTextChanged(Editable s){
		    	// Copies everything before the last '@' into the nickname field on every edit,
		    	// e.g. "name@host" gives "name" and "a@b@c" gives "a@b"; a text starting with '@'
		    	// or having no '@' leaves the nickname as it is.
		    	int index = editInfo0.getText().toString().trim().lastIndexOf("@");
		    	if(index != -1){
		    		String strNickName = editInfo0.getText().toString().trim().substring(0,index);
		    		if(strNickName.length() != 0){
		    			editInfo1.setText(strNickName);
		    		}			        		
		    	}
		    }
		});
		editInfo1 = (EditText)findViewById(R.id.editInfo1);
		editInfo2 = (EditText)findViewById(R.id.editInfo2);
		editInfo3 = (EditText)findViewById(R.id.editInfo3);	
		Bundle extras = getIntent().getExtras();
		// GoogleMail wins over FacebookUserId, which falls back to an empty string; setting this
		// text fires the watcher above and may fill the nickname.
		if (extras!=null) editInfo0.setText(extras.getString("GoogleMail", extras.getString("FacebookUserId", "")));
		// Runs after the account prefill, so a Facebook user name replaces any nickname derived
		// from the account text.
		if (extras!=null && extras.containsKey("FacebookUserName")) editInfo1.setText(extras.getString("FacebookUserName"));
				
		txtTitle.setText(getString(R.string.lblRegisterHermesDDSAccount));
		editInfo1.setInputType(InputType.TYPE_CLASS_TEXT);
		editInfo2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editInfo3.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);		
		
		// I agree checkbox
		m_chkIAgree = (CheckBox)findViewById(R.id.chkIAgree);
		final TextView txtServiceTerm = (TextView)findViewById(R.id.txtServiceTerm);
		txtServiceTerm.setMovementMethod(LinkMovementMethod.getInstance());
		txtErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
		txtErrorMessage.setVisibility(View.GONE);
		m_butOK = (Button)findViewById(R.id.butOK);
		m_butOK.setOnClickListener(ButtonClickListener);
		// OK stays disabled until the terms checkbox is ticked; the checkbox listener toggles it
		// on each click.
		m_butOK.setEnabled(false);
		
		m_chkIAgree.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if (m_chkIAgree.isChecked()){
                    m_butOK.setEnabled(true);
                }else{
                    m_butOK.setEnabled(false);
                }
            }
        });	
		
		// set focus on password
		editInfo2.requestFocus();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop so each visible period is
		// reported once.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance's handle from being cleared when an older
		// instance is destroyed.
		if (s50_activity == this)
			s50_activity = null;
	}	

	private View.OnClickListener ButtonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == m_butOK){
				// Checks run in order and only the first failure is shown, with nothing sent: both
				// password fields must be 6 to 25 characters (5 or 26 fail), then they must match,
				// then the nickname length is checked.
				if((editInfo2.getText().length() < min_password || editInfo2.getText().length() > max_password) || 
				    (editInfo3.getText().length() < min_password || editInfo3.getText().length() > max_password)){
					 txtErrorMessage.setVisibility(View.VISIBLE);
					 txtErrorMessage.setTextColor(Color.RED);        			    	
				     txtErrorMessage.setText(getString(R.string.lblPasswordErrorLength)); 
				}else if(editInfo2.getText().toString().equals(editInfo3.getText().toString()) == false){
				   // Alert two entries should be the same
					 txtErrorMessage.setVisibility(View.VISIBLE);
					 txtErrorMessage.setTextColor(Color.RED);
				     txtErrorMessage.setText(getString(R.string.lblPasswordNotTheSame));
				}else if(editInfo1.getText().length() < min_nickName || editInfo1.getText().length() > max_password){
					 // check NickName				    
				     txtErrorMessage.setVisibility(View.VISIBLE);
				     txtErrorMessage.setTextColor(Color.RED);
				     txtErrorMessage.setText(getString(R.string.lblnickNameErrorLength));
				     
			    }else{
			    	// Account and nickname are written before the request, so they persist even if
			    	// registration fails; the failure branch below resets the account to an empty
			    	// string.
			    	SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
			    	credentialStore.setAccount(editInfo0.getText().toString().trim());
			    	credentialStore.setNickName(editInfo1.getText().toString().trim());			    	        
			    			         
			         // Register an user account first
			         WebServicesApi addAccount = new WebServicesApi(s50_register_hermesdds.this, "HDMemberAction");
			         HashMap<String,String> params = new HashMap<String,String>();
			         // The password is sent only as the SDK's MD5 hash; "gui" is fixed at "1".
			         params.put("password",m_pSDK.MD5Encode(editInfo2.getText().toString()));
			         params.put("gui", "1");
			         // The requests run on their own thread; each reply is handled on the UI thread.
			         new Thread() { public void run() {
			     	 // webServiceRequest blocks, so it runs on the worker thread; the reply is
			     	 // handed to the UI thread because every branch touches views or starts
			     	 // activities.
			     	 final String response = addAccount.webServiceRequest(params);
			     	 runOnUiThread(new Runnable() { public void run() {
			     	 // Default used when the reply is not a JSON object or parsing throws; it
			     	 // holds no 'I', so it falls into the failure branch and shows its mapped
			     	 // message.
			     	 String errorCode = "E00002";
			     	 JSONTokener jsonTokener = new JSONTokener(response);
			     	 JSONObject jsonObj; 
					 try {
						Object object = jsonTokener.nextValue();				
						if (object instanceof JSONObject) {
					         jsonObj = ((JSONObject)object);
					         errorCode = jsonObj.getString("return_code");
						}else{
							// A non-object reply shows this toast and then also reaches the
							// failure branch with the default code.
							Toast toast = Toast.makeText(s50_register_hermesdds.this, ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,errorCode),Toast.LENGTH_LONG);
							toast.show();
						}
						
					 } catch (JSONException e) {
						e.printStackTrace();
					 }
					 Log.d("register account", errorCode);
					 // Duplicated registration
					 if(errorCode.equals("W00002")){
						 WebServicesApi checkAccount = new WebServicesApi(s50_register_hermesdds.this, "QueryUserInfo");
						 params.put("mail", "1");
						 new Thread() { public void run() {
						 final String response = checkAccount.webServiceRequest(params);
						 runOnUiThread(new Runnable() { public void run() {
						 JSONTokener jsonTokener2 = new JSONTokener(response);
						 try {
							Object object = jsonTokener2.nextValue();				
							if (object instanceof JSONObject) {
						         JSONObject jsonObj = ((JSONObject)object);
						         String errorCode = jsonObj.getString("return_code");
						         // Here W00002 means the account already exists, so the
						         // credentials are saved and the flow continues as a successful
						         // registration.
						         if (errorCode.equals("W00002")){
						        	 Toast toast = Toast.makeText(s50_register_hermesdds.this, ErrorMapping.getErrorCodeString(s50_register_hermesdds.this, errorCode),Toast.LENGTH_LONG);
						        	 toast.show();
						        	 // write credential into shared preference
						        	 credentialStore.setAccount(editInfo0.getText().toString().trim());
						    		 credentialStore.setNickName(editInfo1.getText().toString());
						    		 credentialStore.setPassword(editInfo2.getText().toString());
						    		 // already registered
									 Intent intent = new Intent(s50_register_hermesdds.this, Captcha.class);							
					   		         Bundle bundle = new Bundle();		   		         
					   		         bundle.putString("hermesID", editInfo0.getText().toString().trim());
					   		         bundle.putString("hermesPwd", editInfo2.getText().toString());
					   		         bundle.putString("allName", editInfo1.getText().toString());
					   		         bundle.putString("nickName", editInfo1.getText().toString());
					   		         intent.putExtras(bundle);
					   		         startActivity(intent);
										// Finishing this screen together with the welcome and
										// login screens keeps Back from returning to them.
										finish();
										if(s10_welcome.g_s10_activity != null)
											s10_welcome.g_s10_activity.finish();
										if(s20_login_hermesdds.s20_activity != null)
											s20_login_hermesdds.s20_activity.finish();
							    	// already registered but email not verified
					   		     }else if(errorCode.equals("W00004")){
					    		 		txtErrorMessage.setVisibility(View.VISIBLE);
									 txtErrorMessage.setTextColor(Color.RED);
								     txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,"W00003"));
							 }
						 	}else{
								// A reply that is not a JSON object, or any exception while
								// reading it, is reported as E00002.
								Toast toast = Toast.makeText(s50_register_hermesdds.this, ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,"E00002"),Toast.LENGTH_LONG);
								toast.show();
						 	}
						 }catch(Exception e){
								e.printStackTrace();				
								Toast.makeText(s50_register_hermesdds.this, ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,"E00002"),Toast.LENGTH_LONG).show();
						 }
						 } }); } }.start();
					 }else if(errorCode.lastIndexOf("I") == -1){
						 credentialStore.setAccount("");
						 txtErrorMessage.setVisibility(View.VISIBLE);
						 txtErrorMessage.setTextColor(Color.RED);
						 txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s50_register_hermesdds.this, errorCode));						 	
				     }else{	
				    	 credentialStore.setAccount(editInfo0.getText().toString().trim());
			    		 credentialStore.setNickName(editInfo1.getText().toString());
			    		 credentialStore.setPassword(editInfo2.getText().toString());
						 Intent intent = new Intent(s50_register_hermesdds.this, Captcha.class);							
		   		         Bundle bundle = new Bundle();		   		         
		   		         bundle.putString("hermesID", editInfo0.getText().toString().trim());
		   		         bundle.putString("hermesPwd", editInfo2.getText().toString());
		   		         bundle.putString("allName", editInfo1.getText().toString());
		   		         bundle.putString("nickName", editInfo1.getText().toString());
		   		         intent.putExtras(bundle);
		   		         startActivity(intent);
							finish();
							if(s10_welcome.g_s10_activity != null)
								s10_welcome.g_s10_activity.finish();
							if(s20_login_hermesdds.s20_activity != null)
								s20_login_hermesdds.s20_activity.finish();
				     }
			         } }); } }.start();
			    }
			}					
		}
	};
	
	/**
	 * No returns to the login screen and finishes this one; Yes sends the entered password as the
	 * account's new password.
	 */
	private void showYesNoDialog(String Title,String message) {	
		new AlertDialog.Builder(this)
	    .setTitle(Title)
	    .setMessage(message)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent intent = new Intent(s50_register_hermesdds.this, s20_login_hermesdds.class);
				startActivity(intent);
				finish();
	        }
	    })
	    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	changeHermesDDSPassword();
	        }
	    }).show();
    }
	// Replace the account password with the one entered
	private void changeHermesDDSPassword(){
		// The request runs synchronously on whichever thread calls this method; the dialog's Yes
		// handler calls it on the UI thread, where the view updates below must happen.
		WebServicesApi wsChangePassword = new WebServicesApi(s50_register_hermesdds.this, "HDMemberUp");
    	HashMap<String,String> params = new HashMap<String,String>();
    	params.put("password",m_pSDK.MD5Encode(editInfo2.getText().toString()));
    	String response = wsChangePassword.webServiceRequest(params);
    	// Stays null when the reply is not a JSON object or parsing throws, which selects the
    	// generic message below.
    	String errorCode = null;
    	JSONTokener jsonTokener = new JSONTokener(response);
    	JSONObject jsonObj; 
    	try {
			Object object = jsonTokener.nextValue();				
			if (object instanceof JSONObject) {
		         jsonObj = ((JSONObject)object);
		         errorCode = jsonObj.getString("return_code");		        
			}else{
				Toast toast = Toast.makeText(s50_register_hermesdds.this, ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,"E00002"),Toast.LENGTH_LONG);
				toast.show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if (errorCode == null){
    		txtErrorMessage.setVisibility(View.VISIBLE);
   		    txtErrorMessage.setTextColor(Color.RED);
   		    txtErrorMessage.setText("Unkonwn error (errorCode=null)");   
    	}else if(errorCode.equals("I00013")){
    		// Go to my drive
    		Intent intent = new Intent(s50_register_hermesdds.this, MainActivity.class);
    		Bundle bundle = new Bundle();
    		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);				 				 		
    		bundle.putString("Action", "JustInstalled");		
    		bundle.putString("HermesDDSID", credentialStore.getAccount());
    		// The new password is saved in the store before the main screen is launched, so both
    		// see the same value.
    		credentialStore.setPassword(editInfo2.getText().toString());	
    		bundle.putString("HermesDDSPWD", editInfo2.getText().toString());	
    		intent.putExtras(bundle);
    		startActivity(intent);	
    		if(s10_welcome.g_s10_activity != null)
    			s10_welcome.g_s10_activity.finish();
    		if(s20_login_hermesdds.s20_activity != null)
    			s20_login_hermesdds.s20_activity.finish();
    		finish();
    	}else{
    		// Any other code is shown through the error mapping text.
    		txtErrorMessage.setVisibility(View.VISIBLE);
   		    txtErrorMessage.setTextColor(Color.RED);
   		    txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s50_register_hermesdds.this,errorCode));   	
    	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; no layout or state is changed here.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.v("ola_log", "landscape");
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){	
			Log.v("ola_log", "portrait");
		}
	}
	
}
