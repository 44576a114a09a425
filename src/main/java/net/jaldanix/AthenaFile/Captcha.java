package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Captcha extends Activity
{
	private libUniFileTransfer m_pSDK = null;
	private String hermesID = "",hermesPwd= "";
	private String allName = "";
	private String nickName = "";
	/**
	 * Set only by MemberCodeAction's handler, from the server's check_mail value.
	 */
	private String key = "";
	/**
	 * Created by buildDialog and dismissed by the worker threads' handlers once a reply arrives.
	 */
	private ProgressDialog m_progressDialog = null;

	private Button btnOK;
	private EditText txtCaptcha;
	private SharedPreferences prefs;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        
        m_pSDK = (libUniFileTransfer)getApplicationContext();
        m_pSDK.Init();
    	
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        txtCaptcha = (EditText)findViewById(R.id.textCaptcha);
        
        btnOK  = (Button)findViewById(R.id.butOKChp);
        btnOK.setOnClickListener(btnListener);
        
        Bundle bundle = this.getIntent().getExtras(); 
        if(bundle != null)
        {
        	// Missing extras default to empty strings rather than null.
        	hermesID = bundle.getString("hermesID", "");
        	hermesPwd= bundle.getString("hermesPwd", "");
        	allName  = bundle.getString("allName", "");
        	nickName = bundle.getString("nickName", "");
        }
    }

	@Override
	public void onStart() {
		super.onStart();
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
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == btnOK)
			{
				// The dialog is shown before the thread starts, so it is already up when the
				// reply's handler dismisses it.
				buildDialog(1,getString(R.string.lblProcessing));
				/* submit the captcha code on a new thread */
				MemberCodeActive mCodeActive = new MemberCodeActive();
				mCodeActive.start();
			}
		}
	};
	/**
	 * Shows a non-cancelable progress dialog with the given message.
	 * @param id dialog type, only 1 is handled
	 * @param info message to show
	 * @return Dialog always null
	 */
	protected Dialog buildDialog(int id,String info)
	{
		String str_msg = info;
		
		switch (id)
		{
			case 1:
			{
				m_progressDialog = new ProgressDialog(this);
				m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
				m_progressDialog.setMessage(str_msg);
				m_progressDialog.setCanceledOnTouchOutside(false);
				m_progressDialog.setCancelable(false); 
				m_progressDialog.show();
				break;
			}
		
			default:
				break; 
		}
		return null;
	}
	
	/**
	 * Queries the account's mail-check code: sends the MD5 of the password with mail set to "1" to
	 * QueryUserInfo and, on a success code, passes check_mail to the handler as regCode.
	 */
	private class MemberCodeAction extends 	Thread implements Runnable
	{
		/**
		 * Built with the no-argument constructor when the thread object is created, so it binds to
		 * the creating thread's looper and handleMessage runs there rather than inside run().
		 */
		private Handler ActionHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				String errorCode = msg.getData().getString("errorCode");
				
				if (errorCode.lastIndexOf("I") == -1)
				{
					Toast.makeText(Captcha.this,ErrorMapping.getErrorCodeString(Captcha.this, errorCode), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(Captcha.this, s10_welcome.class);
					startActivity(intent);
					Captcha.this.finish();
				}
				else
				{
					key = msg.getData().getString("regCode");
				}
				
				m_progressDialog.dismiss();
			}
		};
		
		@Override
		public void run()
		{
			SharedPreferencesCredentialStore.getInstance(prefs);
			
			WebServicesApi addAccount = new WebServicesApi(Captcha.this,"QueryUserInfo");
			HashMap<String, String> p = new HashMap<String, String>();
			// Stays E00002 when the reply is not a JSON object or cannot be parsed.
			String errorCode = "E00002";
			p.put("password", m_pSDK.MD5Encode(hermesPwd));
			p.put("mail", "1");
			String result = addAccount.webServiceRequest(p);			
			JSONTokener jsonTokener = new JSONTokener(result);
			try
			{
				Object obj = jsonTokener.nextValue();
				if(obj instanceof JSONObject)
				{
					JSONObject jsonObject = (JSONObject) obj;			
					errorCode = jsonObject.getString("return_code");
					
					if (errorCode.lastIndexOf("I") != -1)
					{
						String code = jsonObject.getString("check_mail");
						
						Message tMsg = new Message();
						Bundle b = new Bundle();
						b.putString("errorCode", errorCode);
						b.putString("regCode", code);
						tMsg.setData(b);
						ActionHandler.sendMessage(tMsg);
					}			
					else
					{
						Message tMsg = new Message();
						Bundle b = new Bundle();
						b.putString("errorCode", errorCode);
						tMsg.setData(b);
						ActionHandler.sendMessage(tMsg);
					}
				}
				else
				{
					Toast.makeText(Captcha.this,
							ErrorMapping.getErrorCodeString(Captcha.this, "E00002"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}			
			Log.d("register account", errorCode);
		}
	}
	
	private class MemberCodeActive extends 	Thread implements Runnable
	{
		/**
		 * Bound to the UI thread because MemberCodeActive is constructed in the OK button's click
		 * listener, so the toasts and activity starts here run on that thread.
		 */
		private Handler ActiveHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
				String errorCode = msg.getData().getString("errorCode");
				// W00004 gets the specific captcha-error message; the progress dialog is still
				// dismissed at the end so the user can retry.
				if (errorCode.equals("W00004"))
				{
					Toast.makeText(Captcha.this,
							getString(R.string.lblCaptchaError),Toast.LENGTH_LONG).show(); 
				}
				else if (errorCode.lastIndexOf("I") == -1)
				{
					Toast.makeText(Captcha.this,
							ErrorMapping.getErrorCodeString(Captcha.this, errorCode), Toast.LENGTH_LONG).show();
				}
				else
				{
					m_progressDialog.dismiss();
					Toast.makeText(Captcha.this,
							ErrorMapping.getErrorCodeString(Captcha.this, errorCode), Toast.LENGTH_LONG).show();
					// On success the login screen gets the account and password from the
					// credential store, not the values passed into this screen.
					Intent intent = new Intent(Captcha.this, s20_login_hermesdds.class);
					Bundle bundle = new Bundle();  
					bundle.putString("hermesID", credentialStore.getAccount());
					bundle.putString("hermesPwd",credentialStore.getPassword());
					intent.putExtras(bundle); 
					startActivity(intent);
					Captcha.this.finish();
				}
				m_progressDialog.dismiss();
			}
		};
		@Override
		public void run()
		{
			WebServicesApi addAccount = new WebServicesApi(Captcha.this,"HDMemberRegisterCodeUp");
			HashMap<String, String> p = new HashMap<String, String>();
			// Default kept when the response is not a JSON object or fails to parse, so the
			// handler always receives a code.
			String errorCode = "E00002";
			p.put("password", m_pSDK.MD5Encode(hermesPwd));
			// The captcha text is trimmed so leading or trailing spaces are not sent.
			p.put("regcode", txtCaptcha.getText().toString().trim());
			String result = addAccount.webServiceRequest(p);			
			JSONTokener jsonTokener = new JSONTokener(result);
			try
			{
				Object obj = jsonTokener.nextValue();
				if(obj instanceof JSONObject)
				{
					JSONObject jsonObject = (JSONObject) obj;			
					errorCode = jsonObject.getString("return_code");
				}
				else
				{
					// toasts must be shown on the UI thread
					Captcha.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(Captcha.this,
									ErrorMapping.getErrorCodeString(Captcha.this, "E00002"), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			Log.d("Captcha",errorCode);
			// Create message with status code and send to handler
			Message tMsg = new Message();
			Bundle b = new Bundle();
			b.putString("errorCode", errorCode);
			tMsg.setData(b);
			ActiveHandler.sendMessage(tMsg);
		}
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// Only logs the new orientation; nothing is rebuilt here.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    		Log.v("ola_log", "landscape");
    	else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    		Log.v("ola_log", "portrait");
    }
}
