/*
 * Shows a login screen that collects an account ID and password, prefills them from intent extras
 * or from stored credentials, checks them locally and then verifies them through two chained web
 * service requests. A button tap sends QueryUserInfo on a background thread and handles its JSON
 * reply on the UI thread. Depending on return_code, the handler opens the Captcha screen, shows an
 * error, or sends HDQueryDeviceList with the same parameters. When that second request succeeds,
 * the handler stores the password, starts MainActivity, and finishes this screen together with the
 * welcome and register screens through their static activity references. Tapping the empty
 * background hides the keyboard.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class s20_login_hermesdds extends Activity {

	private int m_nOrientation = -1;
	/**
	 * The application object, cast to libUniFileTransfer. onCreate initialises it, and the click
	 * handler uses it to encode the password.
	 */
	private libUniFileTransfer m_pSDK = null;
	private EditText m_txtHermesDDSID;
	private EditText m_txtHermesDDSPwd;
	private Button   m_butUseHermesDDSAuth;
	private Button   m_butBypass;
	private RelativeLayout m_layoutBaseLayout;

	/**
	 * Email read from the credential store in onCreate. When no usable extras arrive, it is the
	 * preferred prefill for the ID field.
	 */
	private String   m_strGoogleMail;
	private SharedPreferences prefs;
	private TextView txtErrorMessage;
	/**
	 * Static reference to the live instance, so it can be reached without an Activity handle;
	 * onDestroy clears it.
	 */
	static Activity s20_activity;

    //從其他畫面傳入的帳號密碼
	private String hermesIDcap = "";
    private String hermesPwdcap = "";

	/**
	 * Bounds on the trimmed password length, checked before any request. For example, 6 or 25
	 * characters pass, while 5 or 26 show the W10000 message.
	 */
	private static int max_password_length = 25;
	private static int min_password_length = 6;
	
	@Override
    public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s20_login_hermesdds);
        Log.i("檢查", "in s20_login_hermesdds onCreate");

   		// The cast succeeds only if the application object is a libUniFileTransfer; otherwise it
   		// throws ClassCastException.
   		m_pSDK = (libUniFileTransfer) getApplicationContext();
  		m_pSDK.Init();

        s20_activity = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A store over the default shared preferences. The click handler gets its own instance
		// from the same prefs, so both see the same values.
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);

        m_strGoogleMail = credentialStore.getGoogleEmail();

        m_txtHermesDDSID    = (EditText)findViewById(R.id.txtHermesDDSID);
        m_txtHermesDDSPwd    = (EditText)findViewById(R.id.txtHermesDDSPwd);
        m_butUseHermesDDSAuth = (Button)findViewById(R.id.butUseHermesDDSAuth);
        m_butUseHermesDDSAuth.setOnClickListener(ButtonClickListener);
        m_layoutBaseLayout = (RelativeLayout)findViewById(R.id.layoutBaseLayout);
        m_layoutBaseLayout.setOnTouchListener(new OnTouchListener()
        {
        @Override
        public boolean onTouch(View v, MotionEvent event)
		{
		   //點擊空白處時隱藏鍵盤
		   InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);	
		   imm.hideSoftInputFromWindow(m_txtHermesDDSID.getWindowToken(), 0);
		   imm.hideSoftInputFromWindow(m_txtHermesDDSPwd.getWindowToken(), 0);
	       // Returning true consumes the touch, so every tap on the background only dismisses the
	       // keyboard.
	       return true;
        }
        
        });
        
        //填入傳入的帳號密碼，否則填入已儲存的帳號
  	    Bundle bundle = this.getIntent().getExtras();
  	    // getString returns null for a missing key, which is why the check below tests for null as
  	    // well as for empty text.
  	    if (bundle != null){
  	    	hermesIDcap = bundle.getString("hermesID");
  	    	hermesPwdcap = bundle.getString("hermesPwd");
  	    }
       
        // Both the passed ID and password must be non-empty to be used. If extras carry a hermesID
        // but no hermesPwd, the field falls back to the stored email instead.
        if(hermesIDcap != null && !hermesIDcap.equals("") && hermesPwdcap != null && !hermesPwdcap.equals("")){
            m_txtHermesDDSID.setText(hermesIDcap);
            m_txtHermesDDSPwd.setText(hermesPwdcap);
        }else if (m_strGoogleMail != null && !m_strGoogleMail.equals("")) {
            m_txtHermesDDSID.setText(m_strGoogleMail);
        }
        else if (!credentialStore.getAccount().equals("")) {
            m_txtHermesDDSID.setText(credentialStore.getAccount());
        }

        txtErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
        // The error label starts hidden and becomes visible when a check or request fails; no line
        // here hides it again.
        txtErrorMessage.setVisibility(View.GONE);
        
        Log.i("檢查", "in s20_login_hermesdds onCreate end");
    }
	
	@Override
    public void onStart()
    {
        super.onStart();
    }
	
	@Override
    public void onResume()  {
        super.onResume();
    }
	
	@Override
    public void onPause()   {
        super.onPause();
    }
	
	@Override
    public void onStop()    {
        super.onStop();
    }
	
	@Override
    public void onRestart() {
        super.onRestart();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so a newer instance's reference survives
        // when an older instance is destroyed later.
        if (s20_activity == this)
        	s20_activity = null;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only logs the new orientation; no layout or state is changed here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("ola_log", "landscape");
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("ola_log", "portrait");
		}
	}

    /**
     * Attached in onCreate to the login button; v decides which branch runs.
     */
    private OnClickListener ButtonClickListener=new OnClickListener(){
        @Override
        public void onClick(View v) {
        	SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
        	Log.i("檢查", " s10 ButtonClickListener ");
        	if (v==m_butUseHermesDDSAuth) {
        		// Three local checks all show the same W10000 text: an empty ID, an ID without
        		// '@', or a trimmed password outside 6 to 25 characters. For example, "bob" fails
        		// the second check, and "bob@x" with "abc" fails the third.
        		if(m_txtHermesDDSID.getText().toString().trim().equals("")){
                	txtErrorMessage.setVisibility(View.VISIBLE);
                	txtErrorMessage.setTextColor(Color.RED);
        			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "W10000"));
        		}
        		else if(m_txtHermesDDSID.getText().toString().trim().lastIndexOf("@")==-1){
                	txtErrorMessage.setVisibility(View.VISIBLE);
                	txtErrorMessage.setTextColor(Color.RED);
        			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "W10000"));
        		}
        		else if(m_txtHermesDDSPwd.getText().toString().trim().length()>max_password_length || m_txtHermesDDSPwd.getText().toString().trim().length()<min_password_length){
                	txtErrorMessage.setVisibility(View.VISIBLE);
                	txtErrorMessage.setTextColor(Color.RED);
        			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "W10000"));
        		}
        		else{
                	// The trimmed account is saved before the request, so it is stored even if the
                	// request later fails.
                	credentialStore.setAccount(m_txtHermesDDSID.getText().toString().trim());
                    WebServicesApi myWebServicesApi = new WebServicesApi(s20_login_hermesdds.this, "QueryUserInfo");
                    HashMap<String,String> params = new HashMap<String,String>();
                    // The params map holds only the password run through m_pSDK.MD5Encode and a
                    // mail value of "1". The same map is reused later for HDQueryDeviceList.
                    params.put("password",  m_pSDK.MD5Encode(m_txtHermesDDSPwd.getText().toString()));
                    params.put("mail",  "1");
                    // The requests run on their own thread; each reply is handled on the UI thread.
                    new Thread() { public void run() {
                    // The blocking request runs off the UI thread, and views are touched only
                    // inside the runOnUiThread block below.
                    final String rst = myWebServicesApi.webServiceRequest(params);
                    runOnUiThread(new Runnable() { public void run() {
        			JSONTokener jsonTokener = new JSONTokener(rst);  
        			try {
        				// nextValue accepts any JSON value. A reply that is not an object falls to
        				// the E00002 toast, and unparsable text throws JSONException, which leads
        				// to the same toast.
        				Object obj = jsonTokener.nextValue();
        				if (obj instanceof JSONObject) {
        					JSONObject jObject = (JSONObject)obj;  
        					// A reply object without return_code also throws JSONException here
        					// and ends in the E00002 toast.
        					String errorCode = jObject.getString("return_code");    					
                    		//回傳W00002時進入Captcha頁面
                			if (errorCode.equals("W00002")) {
                				Toast.makeText(s20_login_hermesdds.this, ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, errorCode), Toast.LENGTH_LONG).show();
                    			// The account and untrimmed password are saved before the Captcha
                    			// screen opens; this screen stays open underneath.
                    			credentialStore.setAccount(m_txtHermesDDSID.getText().toString().trim());
                    			credentialStore.setPassword(m_txtHermesDDSPwd.getText().toString());
                				
            	    			String fullName = "";
            	    			int nameIndex = m_txtHermesDDSID.getText().toString().trim().lastIndexOf("@");
            	    	    	if(nameIndex != -1){
            	    	    		fullName = m_txtHermesDDSID.getText().toString().trim().substring(0, nameIndex);   			
            	    	    	}
            	    	    	
        	    	    	    	Intent intent = new Intent();
        	    	    	    	Bundle bundle_ws = new Bundle();
        	    	    	    	// The ID goes into the bundle untrimmed, unlike the stored
        	    	    	    	// account.
        	    	    	    	bundle_ws.putString("hermesID", m_txtHermesDDSID.getText().toString());
        	    	    	    	bundle_ws.putString("hermesPwd", m_txtHermesDDSPwd.getText().toString());
        	    	    	    	bundle_ws.putString("allName",fullName);
        	    	    	    	bundle_ws.putString("nickName",fullName);
        	    	    	    	intent.putExtras(bundle_ws);
        	    	    	    	intent.setClass(s20_login_hermesdds.this, Captcha.class);
        	    	    	    	startActivity(intent);
            				//若有其他錯誤
                            }else if (errorCode.lastIndexOf("I")==-1){
                            	txtErrorMessage.setVisibility(View.VISIBLE);
            	            	txtErrorMessage.setTextColor(Color.RED);
            	    			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "W10001"));                                
                            //進行登入動作
            				}else{
                    			credentialStore.setAccount(m_txtHermesDDSID.getText().toString().trim());
                         		WebServicesApi myWebServicesApi2 = new WebServicesApi(s20_login_hermesdds.this, "HDQueryDeviceList");
                         		new Thread() { public void run() {
                         		String rst2 = myWebServicesApi2.webServiceRequest(params);
                         		runOnUiThread(new Runnable() { public void run() {
         	        			JSONTokener jsonTokener2 = new JSONTokener(rst2);  
         	        			try {
         	        				Object obj2 = jsonTokener2.nextValue();
         	        				if (obj2 instanceof JSONObject) {
         	        					JSONObject jObject2 = (JSONObject)obj2;  
         	      					
         	               			String errorCode2 = jObject2.getString("return_code"); 
         	               			// As in the first reply, success means the return code
         	               			// contains an I.
         	               			if (errorCode2.lastIndexOf("I")!=-1){
         	               				// The password is stored only after this second request
         	               				// succeeds.
         	               				credentialStore.setPassword(m_txtHermesDDSPwd.getText().toString());
                            			Intent intent = new Intent();
                            			intent.setClass(s20_login_hermesdds.this, MainActivity.class);
                            			startActivity(intent);
                        				Log.i("檢查", " s20_login_hermesdds.this.finish()");
                        				// MainActivity is started first, then this screen and any
                        				// open welcome or register screen are finished, so Back
                        				// does not return to the login flow.
                        				s20_login_hermesdds.this.finish();
                        				if(s10_welcome.g_s10_activity != null){
                        					s10_welcome.g_s10_activity.finish();
                            			}
                        				if(s50_register_hermesdds.s50_activity != null){
                        					s50_register_hermesdds.s50_activity.finish();
                            			}
         	               			}else{         	               				
                    				// On failure the saved account is cleared, so onCreate's
                    				// stored-account fallback no longer prefills it. The label
                    				// then shows the text mapped from the server's own code.
                    				credentialStore.setAccount("");

                    				txtErrorMessage.setVisibility(View.VISIBLE);
                                	txtErrorMessage.setTextColor(Color.RED);       				
                        			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, jObject2.getString("return_code")));
         	               			}
         	        				}else{
                        				// A second reply that is not a JSON object gets the same
                        				// E00002 toast as the first request.
                        				Toast.makeText(s20_login_hermesdds.this, ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "E00002"), Toast.LENGTH_LONG).show();
                        			}
         	        			} catch (JSONException e) {
						        	e.printStackTrace();
						        	Toast.makeText(s20_login_hermesdds.this, ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "E00002"), Toast.LENGTH_LONG).show();
         	        			}
                         		} }); } }.start();
            				}
         				}else{
         					Toast.makeText(s20_login_hermesdds.this, ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "E00002"), Toast.LENGTH_LONG).show();
         				}
         			} catch (JSONException e) {
         				e.printStackTrace();
         				Toast.makeText(s20_login_hermesdds.this, ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, "E00002"), Toast.LENGTH_LONG).show();
         			}
                    } }); } }.start();
        		}
            } else if (v==m_butBypass) {

				// Opens MainActivity without any request and finishes the same screens as a
				// successful login.
				Intent intent = new Intent();
    			intent.setClass(s20_login_hermesdds.this, MainActivity.class);
    			startActivity(intent);
				
            	Log.i("檢查", " m_butBypass s20_login_hermesdds.this.finish()");
				s20_login_hermesdds.this.finish();
                if(s10_welcome.g_s10_activity != null){
                	s10_welcome.g_s10_activity.finish();
                }
                
                if(s50_register_hermesdds.s50_activity != null){
                	s50_register_hermesdds.s50_activity.finish();
                }
            	}
            
         }
    };
}
