// Stands in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x: the value s10_welcome uses.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
