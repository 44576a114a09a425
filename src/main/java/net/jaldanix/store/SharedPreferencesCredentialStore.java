/*
 * Exposes one SharedPreferences object as named getters and setters for the account, password,
 * nick name, client address, linked mail, verified flag and three OAuth token fields. getInstance
 * builds a new wrapper on every call and keeps no state beyond the preferences, so instances over
 * the same preferences see the same values. Each setter commits at once, and missing keys read as
 * empty strings, false or 0.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/**
 * Keeps the HermesDDS account and the Google token in the SharedPreferences it is given.
 */
public class SharedPreferencesCredentialStore {

	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String ACCOUNT = "account";
	private static final String PASSWORD = "password";
	private static final String NICK_NAME = "nick_name";
	private static final String GOOGLE_EMAIL = "google_email";
	private static final String VERIFIED = "verified";
	private static final String CLIENT_IP = "client_ip";

	private SharedPreferences m_prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		m_prefs = prefs;
	}

	public static SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		return new SharedPreferencesCredentialStore(prefs);
	}

	/**
	 * When nothing has been written, accessToken and refreshToken come back as empty strings and
	 * expiresIn as 0, never null. Callers can test for that with equals("").
	 */
	public AccessTokenResponse read() {
		AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
		accessTokenResponse.accessToken = m_prefs.getString(ACCESS_TOKEN, "");
		accessTokenResponse.expiresIn = m_prefs.getLong(EXPIRES_IN, 0);
		accessTokenResponse.refreshToken = m_prefs.getString(REFRESH_TOKEN, "");
		return accessTokenResponse;
	}

	public void write(AccessTokenResponse accessTokenResponse) {
		Editor editor = m_prefs.edit();
		editor.putString(ACCESS_TOKEN, accessTokenResponse.accessToken);
		editor.putLong(EXPIRES_IN, accessTokenResponse.expiresIn);
		editor.putString(REFRESH_TOKEN, accessTokenResponse.refreshToken);
		// commit writes synchronously, so the token is persisted before write returns.
		editor.commit();
	}

	public void clearCredentials() {
		// Removes only the three token keys; the account, linked mail and verified flag stay.
		// clearAccountInfo is the separate call for the account fields.
		m_prefs.edit().remove(ACCESS_TOKEN).remove(EXPIRES_IN).remove(REFRESH_TOKEN).commit();
	}

	/** True while no account with its password is stored. */
	public boolean getFirst() {
		// An account stored without its password, or a password without an account, still counts
		// as first.
		return getAccount().equals("") || getPassword().equals("");
	}

	public void clearAccountInfo() {
		// The client address, linked mail, verified flag and tokens are left in place.
		m_prefs.edit().remove(ACCOUNT).remove(PASSWORD).remove(NICK_NAME).commit();
	}

	public String getAccount() {
		return m_prefs.getString(ACCOUNT, "");
	}

	public void setAccount(String account) {
		m_prefs.edit().putString(ACCOUNT, account).commit();
	}

	public String getPassword() {
		return m_prefs.getString(PASSWORD, "");
	}

	public void setPassword(String password) {
		m_prefs.edit().putString(PASSWORD, password).commit();
	}

	public String getNickName() {
		return m_prefs.getString(NICK_NAME, "");
	}

	public void setNickName(String nickName) {
		m_prefs.edit().putString(NICK_NAME, nickName).commit();
	}

	public String getGoogleEmail() {
		return m_prefs.getString(GOOGLE_EMAIL, "");
	}

	public void setGoogleEmail(String email) {
		m_prefs.edit().putString(GOOGLE_EMAIL, email).commit();
	}

	public boolean getVerified() {
		return m_prefs.getBoolean(VERIFIED, false);
	}

	public void setVerified(boolean verified) {
		m_prefs.edit().putBoolean(VERIFIED, verified).commit();
	}

	public String getClientIp() {
		return m_prefs.getString(CLIENT_IP, "");
	}

	public void setclientIp(String ip) {
		m_prefs.edit().putString(CLIENT_IP, ip).commit();
	}
}
