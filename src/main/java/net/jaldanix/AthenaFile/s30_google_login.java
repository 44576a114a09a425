/*
 * Signs the user in to Google through an OAuth authorization page in a WebView and, when the
 * returned address is verified, opens the registration screen with that address. onCreate picks
 * the email to prefill, either from stored credentials or from the first Google account on the
 * device, and saves it. onResume loads the authorization page. When the redirect carries a code, a
 * worker thread exchanges it for a token, stores the token, asks the userinfo service for the
 * email and verified flag, and fetches the profile. It then returns to the UI thread to hide the
 * page and dispatch the account. All methods share state through the credential store over the
 * default preferences.
 */
package net.jaldanix.AthenaFile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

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
import java.util.regex.Pattern;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class s30_google_login extends Activity {
    /**
     * Set to the newest instance in onCreate; nothing in this class clears it.
     */
    static Activity g_ps30_google_login = null;
    private WebView webview;
    /**
     * Filled by retrieveProfile on the worker thread; stays null if that call fails.
     */
    private Person profile;
    private SharedPreferences prefs;

    /**
     * Status code passed to genError when a request ends in an exception rather than an HTTP
     * status.
     */
    static  final int HTTP_RESPONSE_503 = 503;

    /**
     * Email prefilled into the page's Email field, taken from the store or from the device
     * accounts.
     */
    private String m_strGoogleAccount;
    /**
     * Stored flag as read at creation; this class only logs it, and later decisions read the store
     * again.
     */
    private boolean m_bVerified;

    @Override
	public void onCreate(Bundle savedInstanceState)
    // Called when the activity is first created.
	{
		super.onCreate(savedInstanceState);  
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.s30_login_google);

        g_ps30_google_login = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Every method gets the store this same way, so all of them share the saved token, email
        // and verified flag.
        SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);

        // The check below calls equals on this value, so an empty string is what marks "no stored
        // account".
        m_strGoogleAccount = credentialStore.getGoogleEmail();
        m_bVerified = credentialStore.getVerified();
        Log.i("s30_google_login", "m_strGoogleAccount=" + m_strGoogleAccount );
        Log.i("s30_google_login", "m_bVerified=" + m_bVerified);

        // No stored account yet: take the first Google account on the device
        if(m_strGoogleAccount.equals("")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;

            // getAccounts returns accounts of every type. The loop keeps the first whose name is
            // an email address and whose type is com.google. If none matches, the value stays
            // empty.
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    if (account.type.equals("com.google")) {
                        m_strGoogleAccount = possibleEmail;
                        break;
                    }
                }
            }
        }
        // Written back even when unchanged, so the store holds the chosen account, which may still
        // be empty.
        credentialStore.setGoogleEmail(m_strGoogleAccount);
    }
    
    
    @Override
    protected void onResume() {
            super.onResume();
            // onResume runs each time the activity comes to the foreground, so the listeners are
            // set again and the authorization page reloads each time.
            webview = (WebView) findViewById(R.id.GooglePlus);
            webview.setVisibility(View.VISIBLE);
            webview.getSettings().setJavaScriptEnabled(true);

			webview.requestFocus(View.FOCUS_DOWN);
			// Taking focus on touch lets the page's text fields receive keyboard input. Returning
			// false leaves the touch for the WebView to handle as usual.
			webview.setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
								if (!v.hasFocus()) {
								v.requestFocus();
							}
				}
				return false;
				}
			}
			 );

        // back key on the layout closes the activity
			LinearLayout mLayout  = (LinearLayout)findViewById(R.id.login_linear);
			mLayout.setOnKeyListener(
					new LinearLayout.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							Log.i("", " Layout KeyCode=" + keyCode);

							// Only ACTION_DOWN acts, so the ACTION_UP of the same press does not
							// call finish a second time. Returning false lets the event continue.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								switch (keyCode) {
									case KeyEvent.KEYCODE_BACK:
										if( webview.isFocused() ) webview.clearFocus();
										finish();
										break;
								}
							}
							return false;
						}
					});


            // Final locals, so the anonymous classes below can capture them.
            final String  CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
            final String REDIRECT_URL = "http://localhost";
            final String  GOOGLE_SCOPE = "https://www.googleapis.com/auth/userinfo.email";


            // The user signs in on this page, and Google then redirects to REDIRECT_URL with
            // either a code or an error in the query.
            GoogleAuthorizationRequestUrl request = new GoogleAuthorizationRequestUrl(CLIENT_ID, REDIRECT_URL, GOOGLE_SCOPE);
            String url = request.build();

            webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                            Log.d("s30_google_login", "Url = " + url );

                            //Parse the returned URL to find the code
                            if (url.startsWith(REDIRECT_URL)) {
                                    Log.d("Page Finished", "");
                                            if (url.indexOf("code=") != -1) {
                                                    final String authToken = url.substring((REDIRECT_URL+"/?code=").length(), url.length());
                                                    // The token and userinfo requests run on their own thread; the
                                                    // page is then updated on the UI thread.
                                                    new Thread() { public void run() { try {
                                                    // Network work, so it stays off the UI thread. The
                                                    // token must be written before retrieveProfile,
                                                    // which reads it back from the store, while
                                                    // fetchGoogleEmail takes the access token directly
                                                    // from this response.
                                                    AccessTokenResponse tokenResponse = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(), new  JacksonFactory(), CLIENT_ID, "", authToken, REDIRECT_URL).execute();
                                                    Log.d("OAuthActivity", "tocken received");
                                                    SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
                                                    credentialStore.write(tokenResponse);

                                                    fetchGoogleEmail(tokenResponse.accessToken);
                                                    retrieveProfile();

                                                    // Views may only be changed on the UI thread.
                                                    runOnUiThread(new Runnable() { public void run() {
                                                    view.setVisibility(View.INVISIBLE);
                                                        // fetchGoogleEmail has just set this flag. It stays
                                                        // false on any failure, so no registration starts
                                                        // and the activity remains with the page hidden.
                                                        if( credentialStore.getVerified() == true )
                                                            dispatchAccount( credentialStore.getGoogleEmail() );
                                                    } });
                                                    Log.d("OAuthActivity", "tocken stored");
                                                    } catch (IOException e) {
                                                            e.printStackTrace();
                                                    } } }.start();
                                            } else if (url.indexOf("error=") != -1) {
                                                    // Error redirect, for example when the user denies
                                                    // access: stored credentials are cleared and the
                                                    // activity closes.
                                                    view.setVisibility(View.INVISIBLE);
                                                    SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
                                                    credentialStore.clearCredentials();
                                                    finish();
                                            }

                            }
                            // This runs after every finished page, not only the redirect, so the
                            // Email field is filled again on each page that has one. The account
                            // is escaped first so it cannot end the quoted script string.
                            // void(0) keeps the script's value from replacing the page.
                            webview.loadUrl("javascript:document.getElementById('Email').value=" + toJsStringLiteral(m_strGoogleAccount) + ";void(0);");
							 Log.i(  "======",   "7" );
                    }
            });

        Log.d("s30_google_login", "googleAuthorizationRequestUrl = " + url );

            webview.loadUrl(url);
        // Enter on a text field needs the soft keyboard shown explicitly. Other keys fall through
        // to the WebView.
        webview.setOnKeyListener(new WebView.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    WebView.HitTestResult hr = webview.getHitTestResult();
                    // Enter on a text field opens the soft keyboard and the event is consumed.
                    if (hr.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        return true;
                    }
                }
                return false;
            }
        });

        }

     /**
      * Back finishes the activity, and the event is still passed to the superclass.
      */
     @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
                switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                               finish();
                                return super.onKeyDown(keyCode, msg);

                        default:
                                break;
                }

             return super.onKeyDown(keyCode, msg);
        }


    /**
     * Reads the token back from the store and builds a Plus client. The protected resource adds
     * the access token to each request and holds the refresh token. Then it requests the "me"
     * person. Any exception is caught and printed, leaving profile unchanged. Callers run it on
     * the worker thread because it does network I/O.
     */
    private void retrieveProfile() {
        try {

                        JsonFactory jsonFactory = new JacksonFactory();
            HttpTransport httpTransport = new NetHttpTransport();
            SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
            AccessTokenResponse tokenResponse = credentialStore.read();
            GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource( tokenResponse.accessToken, httpTransport, jsonFactory, "YOUR_CLIENT_ID.apps.googleusercontent.com", "", tokenResponse.refreshToken );

                        Plus.Builder b = Plus.builder(httpTransport, jsonFactory);
            b.setApplicationName("eLookViewer/1.4");
            b.setHttpRequestInitializer(accessProtectedResource);

                        Plus plus = b.build();

                        profile = plus.people().get("me").execute();
        } catch( Exception ex ) {
                ex.printStackTrace();
        }
    }


    private void fetchGoogleEmail(String accesseToken ) {
            // The access token goes in the query string, and alt=json asks for a JSON body.
            String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo" + "?alt=json" + "&access_token=" + accesseToken;
            SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
            // unverified until this token's userinfo says otherwise, so a failed call dispatches nothing
            credentialStore.setVerified(false);

            HttpClient client = new DefaultHttpClient();
            HttpGet httpget = new HttpGet( gpUrl );
            try {
                    // Execute the request
                    HttpResponse response = client.execute(httpget);
                    // Only status 200 is parsed; any other status leaves the verified flag false
                    // with nothing else done.
                    int status =  response.getStatusLine().getStatusCode();

                            // Get hold of the response entity
                    if ( status == HttpStatus.SC_OK ) {
                        HttpEntity entity = response.getEntity();

                        if (entity != null) {
                           //Read the server response and attempt to parse it as JSON
                           InputStream instream = entity.getContent();
                           String jsonstr = convertStreamToString(instream);

                           Log.e( "jsonstr======",    ""+jsonstr);
                           // Closing the input stream will trigger connection release
                           instream.close();
                            try {
                                JSONObject jsonObj =  new JSONObject( jsonstr );
                                credentialStore.setGoogleEmail( jsonObj.getString( "email") );
                                // verified_email is compared as text. Any value other than "true"
                                // or "false" leaves the flag false. If a key is
                                // missing, the JSONException is caught here, but a stored email
                                // may already have been replaced.
                                if( jsonObj.getString( "verified_email").equals("true") ) {
                                    credentialStore.setVerified(true);
                                } else if( jsonObj.getString( "verified_email").equals("false") )
                                    credentialStore.setVerified(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Reached when a 200 response has no body; an error object is built
                            // from its status line.
                            genError( response.getStatusLine().getStatusCode(),  response.getStatusLine().toString() );
                        }
                    }

            } catch (ClientProtocolException e) {
                    try {
                        genError(HTTP_RESPONSE_503, "Exception: ClientProtocolException");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
            } catch (IOException e) {
                    try {
                            genError(HTTP_RESPONSE_503, "Exception:IOException");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
            } catch(JSONException e) {
                   try {
                           genError(HTTP_RESPONSE_503, "Exception:JSONException");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
             }catch(Exception e) {
                   try {
                                genError(HTTP_RESPONSE_503, "Exception: Exception " + e.toString() );
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
            }finally {
                    // Runs on every path, so the connection is released whether the request
                    // succeeded, failed or threw.
                    httpget.abort();
            }

    }



    private static String toJsStringLiteral(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '@' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Builds the JSON text with unquoted keys, which org.json accepts, and parses it.
     * genError(503, "Exception:IOException") gives
     * {"error":{"code":"503","message":"Exception:IOException"}}. The reason is inserted as is, so
     * a double quote in it ends the string early and can make parsing throw JSONException.
     */
    public static JSONObject genError(Integer responseCode, String reason)
            throws JSONException {
        String error = "{error: {code: \"" + responseCode.toString() + "\", message: \"" + reason + "\"}}";
        return new JSONObject(error);
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line, so
     * "a\r\nb" becomes "a\nb\n" and an empty stream gives "". An IOException mid-read returns what
     * was read so far. The stream is closed in finally, so callers get it back closed.
     */
    public static String convertStreamToString(InputStream is) {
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

    /**
     * Starts the registration activity with Action "Register_Account", an empty HermesDDSID and
     * the email. This activity is not finished here, so Back returns to it.
     */
    private void dispatchAccount(String mail) {
        Bundle bundle1 = new Bundle();
        Intent intent = new Intent();

        intent.setClass(this,  s50_register_hermesdds.class);
        bundle1.putString("Action", "Register_Account");
        bundle1.putString("HermesDDSID", "");
        bundle1.putString("GoogleMail", mail);
        intent.putExtras(bundle1);
        startActivity(intent);
    }


    /**
     * Android calls this instead of recreating the activity only for the changes the manifest
     * declares it handles. Here it just logs the new orientation.
     */
    @Override
     public void onConfigurationChanged(Configuration newConfig)
     {
         super.onConfigurationChanged(newConfig);
     if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
          Log.v("ola_log", "landscape");
     }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
          Log.v("ola_log", "portrait");
     }
     }


}
