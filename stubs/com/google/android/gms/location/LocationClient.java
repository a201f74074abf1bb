/*
 * Stand-in for Google Play services' old LocationClient (device service, not served): connecting marks it
 * connected; it reads no location.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
	}

	/**
	 * Calls no callback, while Play services connects asynchronously and then calls onConnected.
	 */
	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
