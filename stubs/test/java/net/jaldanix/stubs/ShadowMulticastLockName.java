// Stands in for WifiManager.MulticastLock.toString, which Robolectric's lock (made without its binder) can't run;
// ServerSearch logs the lock it takes.
package net.jaldanix.stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.MulticastLock.class)
public class ShadowMulticastLockName extends ShadowWifiManager.ShadowMulticastLock {
	@Implementation
	@Override
	public String toString() {
		return "MulticastLock";
	}
}
