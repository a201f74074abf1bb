/*
 * Stand-in for Google Play services' GooglePlayServicesClient (device service, not served): the callback
 * types that LocationClient's constructor takes.
 */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {

	/**
	 * Empty here, while Play services declares onConnected and onDisconnected on it.
	 */
	interface ConnectionCallbacks {
	}

	interface OnConnectionFailedListener {
	}
}
