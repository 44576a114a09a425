/*
 * Sends one form POST for a named API and returns the reply body as text. webServiceRequest copies
 * the caller's map and fills in any of the four account fields the caller left out, taking them
 * from the preference store. It then encodes every pair as UTF-8 form data and posts to the
 * WSServer string resource with the API name appended.
 */
package net.jaldanix.WebServices;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.AthenaFile.R;
import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Calls one HermesDDS web-service API: a form POST to WSServer + api that carries the stored
 * account unless the caller gave its own values. Returns the answer, or "" when it fails.
 */
public class WebServicesApi {

	private Context m_context;
	private String m_strApi;

	public WebServicesApi(Context context, String api) {
		m_context = context;
		m_strApi = api;
	}

	public String webServiceRequest(HashMap<String, String> params) {
		SharedPreferencesCredentialStore credentialStore =
				SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(m_context));
		// Copying keeps the caller's map free of the defaults added below. A key the caller
		// supplied wins even when its value is empty or null, because only containsKey is checked.
		HashMap<String, String> p = new HashMap<String, String>(params);
		if (!p.containsKey("account"))
			p.put("account", credentialStore.getAccount());
		if (!p.containsKey("nick_name"))
			p.put("nick_name", credentialStore.getNickName());
		if (!p.containsKey("client_ip"))
			p.put("client_ip", credentialStore.getClientIp());
		if (!p.containsKey("password"))
			p.put("password", ((libUniFileTransfer)m_context.getApplicationContext()).MD5Encode(credentialStore.getPassword()));

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : p.keySet())
			pairs.add(new BasicNameValuePair(key, p.get(key)));
		try {
			HttpPost httpPost = new HttpPost(m_context.getString(R.string.WSServer) + m_strApi);
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// Any status other than 200 gives the same empty string as a thrown exception. Callers
			// therefore cannot tell a refused call from a network failure or from an empty
			// successful body.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return "";
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e("WebServicesApi", m_strApi + ": " + e);
			return "";
		}
	}
}
