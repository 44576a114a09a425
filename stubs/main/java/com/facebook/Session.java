// Stands in for com.facebook.Session of the Facebook Android SDK 3.x (not servable here): only the members
// s10_welcome calls. Opening signs in the account of system property facebook.account ("Name|email");
// with none set the sign-in is refused and the session ends CLOSED_LOGIN_FAILED.
package com.facebook;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
	private static Session s_activeSession = null;
	private SessionState m_state = SessionState.CREATED;

	public static Session getActiveSession() {
		return s_activeSession;
	}

	public static void setActiveSession(Session session) {
		s_activeSession = session;
	}

	public SessionState getState() {
		return m_state;
	}

	public boolean isOpened() {
		return m_state == SessionState.OPENED;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void openForPublish(OpenRequest openRequest) {
		m_state = SessionState.OPENED;
		openRequest.m_callback.call(this, m_state, null);
		if (account() == null)
			m_state = SessionState.CLOSED_LOGIN_FAILED;
	}

	// {name, email} of the signed-in account, null when none is set
	static String[] account() {
		String strAccount = System.getProperty("facebook.account", "");
		return strAccount.length() == 0 ? null : strAccount.split("\\|");
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback m_callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			m_callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}
}
