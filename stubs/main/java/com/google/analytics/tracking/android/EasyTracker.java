// Stands in for com.google.analytics.tracking.android.EasyTracker (Google Analytics for Android v2, a remote
// service): accepts the calls s50_register_hermesdds makes and keeps nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static EasyTracker s_instance = new EasyTracker();
	private static Tracker s_tracker = new Tracker();

	public static EasyTracker getInstance() {
		return s_instance;
	}

	public static Tracker getTracker() {
		return s_tracker;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
