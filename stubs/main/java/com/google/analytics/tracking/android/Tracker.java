// Stands in for com.google.analytics.tracking.android.Tracker (Google Analytics for Android v2, a remote service):
// accepts the calls s50_register_hermesdds makes and keeps nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	public void setSampleRate(double sampleRate) {
	}
}
