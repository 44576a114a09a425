/*
 * Registration form that checks the account, password and nickname, saves them to a
 * SharedPreferences credential store and passes them to the Captcha activity in a Bundle. Typing
 * an account that contains "@" fills the full name and nickname from the part before it.
 * Validation runs only when OK is pressed, in a fixed order that stops at the first failure.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.store.SharedPreferencesCredentialStore;

public class RegisterCN extends Activity {
	

	private libUniFileTransfer m_pSDK = null;
	
	private static final int min_nickName = 3;
	private static final int min_password = 6;
	private static final int max_password = 25;
	
	
	private EditText txtHermesID,txtHermesPwd,txtNickname,txtAllname,txtHermesPwdAG;
	private TextView txtErrormessage;
	private Button btnOK;
	
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy only if it
	 * still points to this instance.
	 */
	static Activity Reg_activity;
	
	private SharedPreferences prefs;
   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    		setContentView(R.layout.activity_registercn);
    		
    		m_pSDK = (libUniFileTransfer)getApplicationContext();
    		// Init is called on the shared application object every time this screen is created.
    		m_pSDK.Init();
    		
    		Reg_activity = this;
    		//Preference
    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		
		
			txtHermesID = (EditText)findViewById(R.id.txtHermesDDSIDReg);
			
    	    // The watcher writes to txtAllname and txtNickname, which are assigned below; it fires
    	    // only on later edits, by which time onCreate has set them.
    	    txtHermesID.addTextChangedListener( new TextWatcher() {  
			        @Override  
			        public void onTextChanged(CharSequence s, int start, int before, int count) {  
			        }  
			          
			        @Override  
			        public void beforeTextChanged(CharSequence s, int start, int count,  
			                int after) {  
			        }  
			          
			        @Override  
			        public void afterTextChanged(Editable s) {  
			        	// Uses the last "@", so a@b@c yields a@b; an "@" at index 0 gives an empty
			        	// name and leaves both fields unchanged.
			        	int index = txtHermesID.getText().toString().trim().lastIndexOf("@");
			        	if( index != -1)
			        	{
			        		String name = txtHermesID.getText().toString().trim().substring(0,index);
	
			        		if(name.length() != 0)
			        		{
			        			txtAllname.setText(name);
			        			txtNickname.setText(name);
			        		}
			        	}
			        }
           });
			
			txtHermesPwd = (EditText)findViewById(R.id.txtHermesDDSPwdReg);
			txtAllname = (EditText)findViewById(R.id.txtAllnameReg);
			txtNickname = (EditText)findViewById(R.id.txtNicknameReg);
			
			txtHermesPwdAG = (EditText)findViewById(R.id.txtHermesDDSPwdAGReg);
			
			txtErrormessage = (TextView)findViewById(R.id.lblErrorMessageReg);
			// Hidden until a validation error; an empty account shows a toast instead.
			txtErrormessage.setVisibility(View.INVISIBLE);
			btnOK = (Button)findViewById(R.id.butUseHermesDDSAuthReg);
			
			btnOK.setOnClickListener(btnListener);
		
    }
    private Button.OnClickListener btnListener =new Button.OnClickListener()
	{

		@Override
		public void onClick(View v) {
				if(v == btnOK)
				{	
					// The text is not trimmed, so an account made only of spaces passes this
					// check.
					if(txtHermesID.getText().toString().equals(""))
					{
						Toast.makeText(RegisterCN.this, getString(R.string.lblEmptyAccount), Toast.LENGTH_SHORT).show();
					}
					else if(txtHermesPwd.getText().length() < min_password || txtHermesPwd.getText().length() > max_password||
							(txtHermesPwdAG.getText().length() < min_password || txtHermesPwdAG.getText().length() > max_password))
					{
						// Both password fields must be 6 to 25 characters long; whether they match
						// is checked only after this.
						txtErrormessage.setVisibility(View.VISIBLE);
						txtErrormessage.setTextColor(Color.RED);
						txtErrormessage.setText(getString(R.string.lblPasswordErrorLength));
					}
					else if(!txtHermesPwd.getText().toString().equals(txtHermesPwdAG.getText().toString()))
					{
						txtErrormessage.setVisibility(View.VISIBLE);
						txtErrormessage.setTextColor(Color.RED);
						txtErrormessage.setText(getString(R.string.lblPasswordNotTheSame));
					}
					else if(txtNickname.getText().length() < min_nickName || txtNickname.getText().length() > max_password)
					{
						// The upper bound reuses max_password, so nicknames of 3 to 25 characters
						// are accepted.
						txtErrormessage.setVisibility(View.VISIBLE);
						txtErrormessage.setTextColor(Color.RED);
						txtErrormessage.setText(getString(R.string.lblnickNameErrorLength));
					}
					else
					{
						//save account data
						SharedPreferencesCredentialStore credentialStore =
								SharedPreferencesCredentialStore.getInstance(prefs);
						
						// Account, nickname and password are stored before Captcha opens.
						credentialStore.setAccount(txtHermesID.getText().toString());
						credentialStore.setNickName(txtNickname.getText().toString());
						credentialStore.setPassword(txtHermesPwd.getText().toString());
						Intent intent = new Intent(RegisterCN.this,Captcha.class);
						Bundle bundle = new Bundle();
						bundle.putString("hermesID", txtHermesID.getText().toString());
						bundle.putString("hermesPwd", txtHermesPwd.getText().toString());
						bundle.putString("allName",txtAllname.getText().toString());
						bundle.putString("nickName", txtNickname.getText().toString());
						// The reg flag travels with the same account, password and names that were
						// just validated.
						bundle.putBoolean("reg",true);
						intent.putExtras(bundle);
						RegisterCN.this.startActivity(intent);
						// Closes this form, so Back from Captcha does not return to it.
						finish();
					}
				}
		}
	};
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override 
	public void onStop()
	{
		super.onStop();
	}

	public void onRestart()
	{
		super.onRestart();
	}
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();		
		// Keeps an older instance from clearing the reference held for a newer one.
		if (Reg_activity == this)
			Reg_activity = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // Only logs the new orientation; the layout is not reloaded here.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        Log.v("ola_log", "landscape");
	    }
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        Log.v("ola_log", "portrait");
	    }
	}


}
