/*
 * Connects a location client for the app only when GPS is enabled; the client goes into the
 * application's static mLocationClient field, so each call replaces the one before.
 */
package com.fenvelia;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the location client that AppsBuilderApplication keeps in mLocationClient.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context, null, null);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
