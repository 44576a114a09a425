// Stands in for com.facebook.Request of the Facebook Android SDK 3.x: the /me request s10_welcome makes. It answers
// on the main thread with the signed-in account (Session's stand-in), or a null user when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private Session m_session;
	private GraphUserCallback m_callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request();
		request.m_session = session;
		request.m_callback = callback;
		return request;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String[] account = Session.account();
				m_callback.onCompleted(m_session.isOpened() ? new GraphUser(account[0], account[1]) : null, new Response());
			}
		});
	}
}
