/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt): opening signs in at once with
 * a new access token, kept in the app's preferences until the session is closed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final SharedPreferences preferences;
	private final String applicationId;
	private SessionState state;
	private String accessToken;

	private Session(Context context, String applicationId) {
		this.preferences = context.getSharedPreferences("com.facebook.Session", 0);
		this.applicationId = applicationId;
		this.accessToken = preferences.getString(applicationId, null);
		this.state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** This stand-in keeps sessions in preferences, never in a Bundle: there is none to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * The allowLoginUI flag is ignored and the session always opens. In the Facebook SDK, false
	 * opens it only when a token is cached, and true lets the user sign in through a login screen.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		setActiveSession(new Session(activity, activeSession.applicationId));
		activeSession.open(callback);
		return activeSession;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	/**
	 * The callback is called once, with OPENED, before this returns. The SDK reports OPENING and
	 * then OPENED as sign-in proceeds.
	 */
	private void open(StatusCallback callback) {
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
			preferences.edit().putString(applicationId, accessToken).commit();
		}
		state = SessionState.OPENED;
		callback.call(this, state, null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		preferences.edit().remove(applicationId).commit();
		accessToken = null;
		state = SessionState.CLOSED;
	}
}
