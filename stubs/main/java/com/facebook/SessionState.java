// Stands in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states Session's stand-in uses.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED
}
