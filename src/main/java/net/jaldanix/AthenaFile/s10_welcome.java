/*
 * Runs the app's first screen. When an account is already stored it forwards straight to the main
 * screen; otherwise it lets the user pick the app's own login or register screen, a Google screen,
 * a Facebook login, or a bypass. onCreate reads the launch extras, clears stored account data on a
 * Reset action, and records the device IP and a Google account name in the shared credential
 * store. On a UniPCC launch it clicks the bypass itself to hand the ID and password to the main
 * screen. Every route except bypass first calls checkNetwork, whose fields the click handler then
 * tests. The Google popup and the Facebook session both end by opening the register screen, and
 * these screens finish one another through their static activity fields.
 */
package net.jaldanix.AthenaFile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class s10_welcome extends Activity {
	/**
	 * Set to this instance in onCreate, giving other code a static handle to the welcome screen.
	 */
	static Activity g_s10_activity =null;
	/**
	 * Status code reported through genError when the userinfo request fails with an exception
	 * rather than an HTTP reply.
	 */
	static final int HTTP_RESPONSE_503 = 503;
	
	private LinearLayout m_layout1stChoice, m_layout2ndChoice;
	private Button m_butLoginHermesDDS, m_butRegisterHermesDDS, m_butUseGoogle, m_butUseFacebook, m_butBypass;
	/**
	 * Launch action from the intent extras: "Reset" clears stored account data, and "UniPCC"
	 * forces the welcome path plus an immediate bypass; it stays empty when there are no extras.
	 */
	private String m_strAction = "";
	private boolean m_bVerified = false;
	private String m_strGoogleAccount = "";
	private Person profile;
	
	private boolean bolFBLoadInBack;
	private boolean m_bFacebookLoginWaiting = false;
	private boolean m_bFacebookLoginOK = false;
	private String m_strFacebookUserID = "";
	private String m_strFacebookUserName = "";
	
	/**
	 * Shown during Facebook login; created on the first Facebook click and reused, then dismissed
	 * by the /me callback or by onResume after a failed login.
	 */
	private ProgressDialog m_pd1;
	WebView webview;
	private SharedPreferences prefs;

	/**
	 * Holds -1 until the first configuration change, then the orientation the screen is locked to;
	 * -1 equals SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int m_nOrientation = -1;
	/**
	 * Which choice panel is showing, 1 for the first and 2 for the second; onKeyDown reads it so
	 * back can return to the first panel.
	 */
	private int m_nChoice = 1;
	Context mContext;
	
	/**
	 * Set when launched with Action "UniPCC"; makes the bypass forward the ID and password below
	 * to the main screen.
	 */
	private boolean m_bolUniPCCTrans = false;
	private String m_UniPCCTransID;
	private String m_UniPCCTransPWD;
	
	private libUniFileTransfer m_pSDK = null;
	
	public String TAG = "s10_welcome";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s10_welcome);
		
		// Casts the application object to the SDK type, which throws ClassCastException if the
		// manifest's application class is another type.
		m_pSDK = (libUniFileTransfer)getApplicationContext();
		g_s10_activity=this;
		Log.i("s10_welcome", "onCreate()");
		
		// prefs must be set before getSystemAddress and the credential store reads below, since
		// both build the store from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferencesCredentialStore credentialStore =
	      SharedPreferencesCredentialStore.getInstance(prefs);
		
		Bundle m_bundle = getIntent().getExtras();
		if (m_bundle!=null)	m_strAction = m_bundle.getString("Action", "");

		// Clearing happens before the getFirst test, so a Reset launch always lands on the welcome
		// screen.
		if (m_bundle!=null && m_strAction.equals("Reset"))
			credentialStore.clearAccountInfo();
		
		getSystemAddress();
		
		// A stored account skips the welcome screen: the main screen starts and this activity and
		// any open login or register screens are finished. onCreate still goes on to set up the
		// views below, since finish() does not return early. A UniPCC launch starts the main
		// screen once, with its ID and password, through the bypass below.
		if(credentialStore.getFirst()==false && !m_strAction.equals("UniPCC"))
		{
			//if local account information is here, bypass auth process
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
			if (s20_login_hermesdds.s20_activity!=null){
				s20_login_hermesdds.s20_activity.finish();
			}
			Log.i("s10_welcome","onCreate() s20_activity.finish()");
			if (s50_register_hermesdds.s50_activity!=null){
				s50_register_hermesdds.s50_activity.finish();
			}
		}
		
		
		m_layout1stChoice = (LinearLayout)findViewById(R.id.layout1stChoice);
		m_layout1stChoice.setVisibility(LinearLayout.VISIBLE);
		m_layout2ndChoice = (LinearLayout)findViewById(R.id.layout2ndChoice);
		m_layout2ndChoice.setVisibility(LinearLayout.GONE);
		
		m_butLoginHermesDDS = (Button) findViewById(R.id.butLoginHermesDDS);
		m_butLoginHermesDDS.setOnClickListener(ButtonClickListener);
		m_butRegisterHermesDDS = (Button) findViewById(R.id.butRegisterHermesDDS);
		m_butRegisterHermesDDS.setOnClickListener(ButtonClickListener);
		m_butBypass = (Button) findViewById(R.id.butBypass);
		m_butBypass.setOnClickListener(ButtonClickListener);
		m_butUseGoogle = (Button) findViewById(R.id.butUseGoogle);
		m_butUseGoogle.setOnClickListener(ButtonClickListener);
		m_butUseFacebook = (Button) findViewById(R.id.butUseFacebook);
		m_butUseFacebook.setOnClickListener(ButtonClickListener);
		
		mContext = getApplicationContext();
		m_strGoogleAccount = credentialStore.getGoogleEmail();
		m_bVerified = credentialStore.getVerified();
		Log.i("s10_welcome","m_strGoogleAccount="+m_strGoogleAccount);
		Log.i("s10_welcome","m_bVerified="+m_bVerified);
		
		// When no email is stored, takes the first device account of type com.google whose name
		// matches the email pattern; the result, found or still empty, is written back to the
		// store below.
		if (m_strGoogleAccount.equals("")) {
			//google account not exists
			Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
		    Account[] accounts = AccountManager.get(this).getAccounts();
		    for (Account account : accounts) {
		        if (emailPattern.matcher(account.name).matches()) {
		        	if (account.type.equals("com.google")){
			            m_strGoogleAccount = account.name;
			            break;
		        	}
		        }
		    }
		}
		
	    credentialStore.setGoogleEmail(m_strGoogleAccount);
	    Log.i("s10_welcome","m_strGoogleAccount="+m_strGoogleAccount);
	    
	    // Allows network calls on the main thread, where fetchGoogleEmail and retrieveProfile run
	    // their HTTP requests from the WebView callback.
	    StrictMode.ThreadPolicy policy = new   StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
	    
	    //for UniPCC trans 
		Bundle		m_UniPCCbundle = getIntent().getExtras();
		// Runs after every button is wired, because performClick calls the bypass handler at once,
		// and that handler needs the saved ID and password.
		if (m_UniPCCbundle!=null && 	m_UniPCCbundle.getString("Action", "").equals("UniPCC"))
		{
			Log.i("檢查", "m_UniPCCbundle");
			m_UniPCCTransID = m_UniPCCbundle.getString("UserID");
			m_UniPCCTransPWD = m_UniPCCbundle.getString("password");  
			m_bolUniPCCTrans = true;
			m_butBypass.performClick();
		}
		 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Refreshes m_strNetworkType and m_strCarrierName on every return to the screen.
		checkNetwork();  //更新目前網路狀態
		
		Session session = Session.getActiveSession();
		Log.i(TAG, "session="+session);
	   	if (session != null) 
	   	{
	   		Log.i(TAG, "session State = " +session.getState().toString());
	   		// Compares the state's enum name, so only a failed Facebook login closes the progress
	   		// dialog here; other states leave it to the /me callback.
	   		if (	session.getState().toString().equalsIgnoreCase("CLOSED_LOGIN_FAILED") 
	   				&& m_pd1 !=null 
	   				&& m_pd1.isShowing()
	   			)
	   		{
	   			m_pd1.dismiss();
	   		}
	   	}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(TAG, "onReStart");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// With the second panel showing, back returns to the first one and skips super, so the
	    	// press only switches panels.
	    	if (m_nChoice==2) {
	    		m_layout1stChoice.setVisibility(LinearLayout.VISIBLE);
	    		m_layout2ndChoice.setVisibility(LinearLayout.GONE);
	    		m_nChoice=1;
	    		return false;
	    	}
	    	else {
	    		if (m_strAction!=null && m_strAction.equals("Reset")) {
	    		}
	    		// Otherwise the login and register screens are finished and super handles back as
	    		// usual, which also closes this screen.
	    		if (s20_login_hermesdds.s20_activity!=null){
					s20_login_hermesdds.s20_activity.finish();
				}
				if (s50_register_hermesdds.s50_activity!=null){
					s50_register_hermesdds.s50_activity.finish();
				}
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	/* Google Login Act */
	PopupWindow m_pw1 = null;
    /**
     * Shows a full-screen popup with a WebView on the Google authorization page. When the page
     * redirects with a code, it trades the code for tokens and stores them. The popup is built on
     * the first call and kept in m_pw1.
     */
    private void showLoginWindow( Context context, View parent ) {
    	LayoutInflater		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	DisplayMetrics		metrics = new DisplayMetrics();
    	
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	View				vPopupWindow = inflater.inflate( R.layout.s30_login_google, null, false );

		if (m_pw1==null) {
            m_pw1 = new PopupWindow( vPopupWindow, metrics.widthPixels, metrics.heightPixels, true );
		}		
    
    	LinearLayout mLayout = (LinearLayout)vPopupWindow.findViewById(R.id.login_linear);
		mLayout.setOnKeyListener( 
			new View.OnKeyListener() {
			     @Override public boolean onKey( 
			          View v, int keyCode, KeyEvent event ) {
			    	 // Back pressed inside the popup dismisses it; returning false lets the event
			    	 // go on to other handlers.
			    	 if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
				    	 if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					    	 m_pw1.dismiss();
				    	 } 
			    	 }
					 Log.i("","Exit-1");
			    	 return false;
			     }
			}
	    );
    	webview = (WebView)vPopupWindow.findViewById(R.id.GooglePlus);
    	webview.setVisibility(WebView.VISIBLE);
    	
        webview.getSettings().setJavaScriptEnabled(true); 

		webview.setOnKeyListener( 
			new View.OnKeyListener() {
			     @Override public boolean onKey( 
			          View v, int keyCode, KeyEvent event ) {
			    	 if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
				    	 if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					    	 m_pw1.dismiss();
				    	 }
			    	 }
					 Log.i("","Exit-2");
			    	 return false;
			     }
			}
	    );
		
		// A tap gives the WebView focus so its text fields take keyboard input; returning false
		// leaves the touch to the WebView itself.
		webview.setOnTouchListener( 
			new View.OnTouchListener() {
			     @Override public boolean onTouch( View v, MotionEvent event ) {
			    	 switch ( event.getAction() ) {
			    	 case MotionEvent.ACTION_DOWN:
			    	 case MotionEvent.ACTION_UP:
			        	 if ( !v.hasFocus() ) {
			        		 v.requestFocus();
			        	 }
			    		 break;
			    	 }
					 Log.i("","Exit-3");
			    	 return false;
			     }
			}
	    );
	    
	    
		final String 		strGoogleAuthUrl = new GoogleAuthorizationRequestUrl( "YOUR_CLIENT_ID.apps.googleusercontent.com", "http://localhost", "https://www.googleapis.com/auth/userinfo.email" ).build();
        webview.setWebViewClient( new WebViewClient() {
				@Override public void onPageFinished( WebView view, String url ) {
					// Only the redirect back to the redirect address carries the result; other
					// pages fall through to the prefill check below.
					if( url.startsWith( "http://localhost" ) ) {
						Log.d( "Page Finished", "" );
						try {
							if( url.indexOf( "code=" ) != -1 ) {
								// Skips a prefix of 16 + 7 = 23 characters, the redirect base plus
								// "/?code=", so a URL ending in that prefix and then abc yields
								// abc. Everything after code= is taken, any later parameters
								// included.
								String code = url.substring(
							  		"http://localhost".length() + "/?code=".length(), url.length()
								);
								
								GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant googleAuthorizationCodeGrant =
									new	GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(
											new NetHttpTransport(),
											new JacksonFactory(),
											"YOUR_CLIENT_ID.apps.googleusercontent.com",
											"",
											code,
											"http://localhost"
											);
									
								// A blocking network call on the UI thread, allowed by the thread
								// policy set in onCreate.
								AccessTokenResponse accessTokenResponse = googleAuthorizationCodeGrant.execute();
								
								Log.d( "OAuthActivity", "tocken received" );
								
								SharedPreferencesCredentialStore credentialStore =
										SharedPreferencesCredentialStore.getInstance(prefs);
								credentialStore.write(accessTokenResponse);
								view.setVisibility(WebView.INVISIBLE);
								
								// Order matters here: the token is written to the store first
								// because retrieveProfile reads it back from there, and the
								// verified flag tested next is set by fetchGoogleEmail.
								fetchGoogleEmail(accessTokenResponse.accessToken);
								retrieveProfile();
								if (credentialStore.getVerified()==true) {
									dispatchAccount(credentialStore.getGoogleEmail());
								}
								Log.d( "OAuthActivity", "tocken stored" );
							} else if(url.indexOf("error=")!=-1){
								view.setVisibility(WebView.INVISIBLE);
								SharedPreferencesCredentialStore credentialStore =
										SharedPreferencesCredentialStore.getInstance(prefs);
								credentialStore.clearCredentials();
							}
						} catch( IOException e ) {
							e.printStackTrace();
						}
						// Runs after success, after an error redirect and after an IOException, so
						// the popup closes once the redirect arrives whatever its outcome.
						m_pw1.dismiss();
					}
					// On the authorization page, injects script that fills the Email field with
					// the known account; JSONObject.quote escapes the value into a quoted string
					// literal.
					if (isAuthorizationPage(url, strGoogleAuthUrl)) {
						webview.loadUrl("javascript:document.getElementById('Email').value="+JSONObject.quote(m_strGoogleAccount)+";");
					}
				}
	   	} );
        
        webview.loadUrl( strGoogleAuthUrl );
        m_pw1.showAtLocation( parent, Gravity.CENTER, 20, 0 );
    }    

    private static boolean isAuthorizationPage(String url, String authUrl) {
    	if (url == null || authUrl == null) return false;
    	Uri page = Uri.parse(url);
    	String authHost = Uri.parse(authUrl).getHost();
    	return "https".equalsIgnoreCase(page.getScheme())
    			&& authHost != null && authHost.equalsIgnoreCase(page.getHost());
    }

    /**
     * Builds a Google+ client whose requests carry the stored access token; the protected resource
     * can refresh it with the stored refresh token. It then loads the signed-in person into
     * profile. Any failure is printed and leaves profile as it was.
     */
    private void retrieveProfile() {
	  try {
		  // Setup the Plus API service object
	      JsonFactory jsonFactory = new JacksonFactory();
	      HttpTransport transport = new NetHttpTransport();
	  	
	      SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		  AccessTokenResponse	accessTokenResponse = credentialStore.read();
		  GoogleAccessProtectedResource gpAccessProtectedResource = new GoogleAccessProtectedResource(
			      accessTokenResponse.accessToken, transport, jsonFactory,
			      "YOUR_CLIENT_ID.apps.googleusercontent.com", "", accessTokenResponse.refreshToken);

		  Plus.Builder b = Plus.builder(transport, jsonFactory).setApplicationName("eLookMobileViewer/1.2");
		  b.setHttpRequestInitializer(gpAccessProtectedResource);
		  Plus plus = b.build();
	
	      profile = plus.people().get("me").execute();
	  } catch (Exception ex) {
	      ex.printStackTrace();
	  }
	}
	
	/**
	 * Calls the userinfo endpoint with the token and, on status 200 with a body, stores the email
	 * and verified flag. The flag changes only for the exact strings "true" or "false". Other
	 * values, a missing field or bad JSON leave it unchanged, and a non-200 status does nothing.
	 */
	private void fetchGoogleEmail(String token){
	 	String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token="+token;
 		
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		
 		
 		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet( gpUrl );
		
		try {
			HttpResponse response = httpClient.execute(httpget);	//Call
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = response.getEntity();
		    	if(entity != null){
                    InputStream instream = entity.getContent();
                    String jsonstr = convertStreamToString(instream);
                    Log.e("jsonstr======",""+jsonstr);
                    instream.close();
                    
                    try
                    {
                    	JSONObject jsonObj = new JSONObject(jsonstr);
                    	
                    	credentialStore.setGoogleEmail(jsonObj.getString("email"));
                    	if (jsonObj.getString("verified_email").equals("true")){
                    		credentialStore.setVerified(true);
                    	}
                    	else if (jsonObj.getString("verified_email").equals("false")){
                    		credentialStore.setVerified(false);
                    	}
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                else
                genError(response.getStatusLine().getStatusCode(), response.getStatusLine().toString());
            }
		}
		catch (ClientProtocolException e) {
			// Network and parse failures all map to an error object with code 503; the inner catch
			// is needed because genError declares JSONException.
			try{genError(HTTP_RESPONSE_503 , "Exception: ClientProtocolException");}catch (JSONException e1) {e1.printStackTrace();}
		}catch (IOException e) {
			try{genError(HTTP_RESPONSE_503 , "Exception:IOException");}catch (JSONException e1) {e1.printStackTrace();}
		}catch (JSONException e) {
			try{genError(HTTP_RESPONSE_503 , "Exception:JSONException");}catch (JSONException e1) {e1.printStackTrace();}
		}catch (Exception e) {
			try{genError(HTTP_RESPONSE_503 , "Exception: Exception "+ e.toString());}catch (JSONException e1) {e1.printStackTrace();}
		}finally {
			// Aborting in finally releases the connection whether or not the body was read.
			httpget.abort();
		}
	  }
	
	/*
	 * Generic Methods
	 */
	
	//This method builds a JSON error object
	public static JSONObject genError(Integer code, String message) throws JSONException
	{
		// Code 503 with message x gives {error: {code: "503", message: "x"}}, and org.json accepts
		// the unquoted keys. The message is inserted unescaped, so one containing a double quote
		// can make the parse throw JSONException.
		String errType = "{error: {code: \""+code.toString()+"\", message: \""+message+"\"}}";
		return new JSONObject(errType);
	}
        
	
	//This method deals with converting the InputStream object we get back from Execute API call to a String
	public static String convertStreamToString(InputStream is) {
		// Reads line by line and appends "\n" after each line, so "a\r\nb" returns "a\nb\n". A
		// read error stops early and returns the text read so far; the stream is closed in every
		// case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
    /************************************************************************************************************/
	/*Login hermesdds and google*/
	private void dispatchAccount(String mail){
		// Opens the register screen without extras, leaving this screen on the back stack.
		Intent intent = new Intent();
		intent.setClass(this,s50_register_hermesdds.class);
		startActivity(intent);
	}
	
	/**
	 * One listener instance serves all five buttons; onClick tells them apart by identity.
	 */
	private ButtonClickListener ButtonClickListener = new ButtonClickListener();
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
	    	if (v == m_butLoginHermesDDS) {
    			checkNetwork();
    			// The == check compares references. It matches because checkNetwork assigns this
    			// same literal, and string literals are interned.
    			if (m_strNetworkType=="na") {
    				showAlertDialog(getString(R.string.lblNetworkIsNATitle),
    						getString(R.string.lblNetworkIsNAMessage));
    			}
    			else{
		    		Intent intent = new Intent();
					intent.setClass(s10_welcome.this,s20_login_hermesdds.class);
					startActivity(intent);
	    		}
	    	}	    		
	    	else if (v == m_butRegisterHermesDDS) {
    			checkNetwork();
    			if (m_strNetworkType=="na") {
    				showAlertDialog(getString(R.string.lblNetworkIsNATitle),
    						getString(R.string.lblNetworkIsNAMessage));
    			}
    			else {
    					Intent intent = new Intent(s10_welcome.this, s50_register_hermesdds.class);
    					startActivity(intent);
						// Register replaces this screen, while login and Google leave it on the
						// back stack.
						finish();
    			}
	    	}	    		
	    	else if (v == m_butUseGoogle) {
    			checkNetwork();
    			if (m_strNetworkType=="na") {
    				showAlertDialog(getString(R.string.lblNetworkIsNATitle),
    						getString(R.string.lblNetworkIsNAMessage));
    			}
    			else {
    				Intent intent = new Intent(s10_welcome.this,s30_google_login.class);
    				startActivity(intent);
    			}
	    	}	    		
	    	else if (v == m_butUseFacebook) {
	    		Log.i("","m_butUseFacebook");
    			checkNetwork();
    			if (m_strNetworkType=="na") {
    				showAlertDialog(getString(R.string.lblNetworkIsNATitle),
    						getString(R.string.lblNetworkIsNAMessage));
    			}
    			else {
    				// Login starts before the dialog shows; the session callback and the /me
    				// request finish later, asynchronously.
    				login_facebook2();
    				if (null == m_pd1) {
			    		m_pd1 = new ProgressDialog(s10_welcome.this);
			    	}
			    	m_pd1.setMessage(getString(R.string.lblLoginToFacebook));
			    	m_pd1.show();
    			}
	    	}
	    	else if (v == m_butBypass) {
	    		Intent intent = new Intent();
				intent.setClass(s10_welcome.this,MainActivity.class);
				
				if (m_bolUniPCCTrans)
				{
					Bundle		m_bundle = new Bundle();
					// The main screen gets Action "UniPCC2" with the ID and password, not the
					// "UniPCC" action this screen received.
					m_bundle.putString("Action", "UniPCC2");
					m_bundle.putString("UserID", m_UniPCCTransID);
					m_bundle.putString("password", m_UniPCCTransPWD);
					intent.putExtras(m_bundle);
				}
				
				startActivity(intent);
				if (s20_login_hermesdds.s20_activity!=null){
					s20_login_hermesdds.s20_activity.finish();
				}
				if (s50_register_hermesdds.s50_activity!=null){
					s50_register_hermesdds.s50_activity.finish();
				}
				// Finishes the login and register screens and then itself, so back from the main
				// screen does not return to any of them.
				finish();
	    	}	    		
		}
	}

	//Alert Dialog
		private void showAlertDialog(String Title, String message){
			new AlertDialog.Builder(s10_welcome.this)
				.setTitle(Title)
			    .setMessage(message)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setPositiveButton(android.R.string.ok,null)
			    .show();
		}
		
		
		/**
		 * Stores the device IP as text in the credential store. It uses the Wi-Fi address when
		 * that is non-zero. Otherwise it walks every non-loopback IPv4 address on the interfaces,
		 * each overwriting the last, so the final one wins.
		 */
		private void getSystemAddress(){
			WifiManager wifiManage = (WifiManager)getSystemService(WIFI_SERVICE);
		    WifiInfo wifiinfo = wifiManage.getConnectionInfo();
		    SharedPreferencesCredentialStore credentialStore =
		    			SharedPreferencesCredentialStore.getInstance(prefs);
		    int address = wifiinfo.getIpAddress();
		    
		    if (address != 0)
		        credentialStore.setclientIp(Formatter.formatIpAddress(address));
		    else {
		        try {
		            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		                NetworkInterface intface = en.nextElement();
		                for (Enumeration<InetAddress> enumIpAddr = intface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                    InetAddress inetAddr = enumIpAddr.nextElement();
		                    if (!inetAddr.isLoopbackAddress()) {
		                        String sAddr = inetAddr.getHostAddress();
		                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);             
		                        if (isIPv4)
		                        	credentialStore.setclientIp(inetAddr.getHostAddress());
		                    }
		                }
		            }
		        } catch (SocketException ex) {
		            Log.e("", ex.toString());
		        }
		    }
		    Log.d("local ip address:", credentialStore.getClientIp());
		}		
		
		/**
		 * Get configuration change (Landscape / Portrate) and set
		 * feature & action after the config change handling.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			
			//set original orientation mode 		
			if(m_nOrientation == -1)
			{
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					//If results is Landscape Mode, set Vertical Mode.
					m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					//If results is Portrate Mode, set Horizontal Mode.
					m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			}
			setRequestedOrientation(m_nOrientation);
		}
		
		/**
		 * Holds "na" when offline, otherwise "WiFi" or "3G"; the carrier is the operator name on
		 * non-Wi-Fi links and "na" otherwise.
		 */
		public String m_strNetworkType = "na";
		public String m_strCarrierName = "na";
		
		private void checkNetwork() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	 		NetworkInfo info = cm.getActiveNetworkInfo();

			// No active network, or one that is not connected, sets both fields to "na".
			if (info == null || !info.isConnected()) {
	 			m_strNetworkType = "na";
	 			m_strCarrierName = "na";
	 		}
	 		else {
	 			
	 			// Any connected type other than Wi-Fi, such as Ethernet, is labelled 3G and reads
	 			// the operator name.
	 			if (info.getType()==ConnectivityManager.TYPE_WIFI){
		 			m_strNetworkType = "WiFi";
		 			m_strCarrierName = "na";
	 			}
	 			else {
		 			m_strNetworkType = "3G";
		 			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		 			m_strCarrierName = manager.getNetworkOperatorName();
	 			}
	 		}
	 		
	 	}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			try {
				// Hands the login result to the Facebook session; with no active session the null
				// call throws, and the exception is caught and printed.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		     }
		     catch( Exception e ) {
			     e.printStackTrace();
			}
		}
		
		/**
		 * Opens a Facebook session asking for email and publish permissions. The status callback
		 * runs on each state change, and once the session is open it sends an asynchronous /me
		 * request. Its reply dismisses the progress dialog. For a user it opens the register
		 * screen with the email and first name as extras; otherwise it shows a failure toast.
		 */
		private void login_facebook2(){
			
			List<String> permissions = new ArrayList<String>();
			permissions.add("email");
			permissions.add("publish_actions");
			
			Log.i("","in login_facebook2");
			
			openActiveSession(this, true, new Session.StatusCallback() {
                // callback when session changes state
                @Override
                public void call(Session session, SessionState state, Exception exception) 
                {
                	Log.i("","call");
                	
        			if (session.isOpened()) {
            	    	Log.e("sessionopened","true");
            	    		
        				// make request to the /me API
        				Request.newMeRequest(session, new Request.GraphUserCallback() {
       
        					// callback after Graph API response with user object
        					@Override
        				    public void onCompleted(GraphUser user, Response response) {
        						
        						if (m_pd1!=null)
        				    	m_pd1.dismiss();
        				    	
        				    if (user != null) {
        						Toast.makeText(s10_welcome.this,s10_welcome.this.getString(R.string.lblFacebookLoginOK)+" "+user.getName()+"!" , Toast.LENGTH_LONG).show();
        				    	// The email property is what gets passed on as the Facebook user
        				    	// ID.
        				    	m_strFacebookUserID = user.getProperty("email").toString();
        				    	m_strFacebookUserName = user.getFirstName();
        				    	
    				    		// go next activity
        						Intent intent1 = new Intent();
        						intent1.setClass(s10_welcome.this,s50_register_hermesdds.class);

                				// prepare data to be delivered to next activity
        						Bundle b1 = new Bundle();
        						b1.putString("FacebookUserId", m_strFacebookUserID);
        						b1.putString("FacebookUserName", m_strFacebookUserName);

        						// add data to intent
        				      	intent1.putExtras(b1);
                				// start next activity
        						startActivity(intent1);
        				   }
        				   else {
        					   Toast.makeText(s10_welcome.this,s10_welcome.this.getString(R.string.lblFacebookLoginFailed) , Toast.LENGTH_LONG).show();
        				   }
        				 } 
        				}).executeAsync();

                    }
                }
            }, permissions);

		}
		
		/**
		 * Builds a new session and opens it for publish when a token is already cached or login UI
		 * is allowed, which is always the case from login_facebook2; otherwise it returns null.
		 * SUPPRESS_SSO keeps login in a web dialog instead of the Facebook app.
		 */
		private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> publish_permissions) 
		{
		    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(publish_permissions).setCallback(callback);
		    Session session = new Session.Builder(activity).build(); 
		    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
		        // Made active before opening so onActivityResult and onResume can find it.
		        Session.setActiveSession(session);
		        openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		        session.openForPublish(openRequest); 
		    }else {
		        session = null;
		    }
		    return session;
		}
	
}
