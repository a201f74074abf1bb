/*
 * Static helpers for the application and its activities. getRemoteFile is the single network path:
 * one Volley queue, made on first use, serves GET and POST requests whose listener gets a
 * DownloadData holding the body or null, and it can save the body as the cached app JSON that
 * getCacheJsonFile reads back. The login flow builds on it. checkForAppAuth builds its form with
 * inflateLoginView and prepareDialogStyle, wires the buttons with prepareRunnableAuth, posts the
 * credentials and reports SUCCESS or FAILED to its listener, and logout clears that state again.
 * registerDevice posts the device id once and keeps the id the backend answers.
 */
package com.fenvelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenvelia.AppsBuilderApplication.ABResult;
import com.fenvelia.AppsBuilderApplication.DownloadData;
import com.fenvelia.AppsBuilderApplication.OnABAuthListener;
import com.fenvelia.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenvelia.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Network, login form and device helpers shared by the application and its activities.
 */
public class Utilities {

	/**
	 * Shown both for empty fields and for a refused login, so the user cannot tell the two cases
	 * apart.
	 */
	private static final String WRONG_LOGIN = "Wrong username or password.";

	/**
	 * Shared by every call and built from the application context, so the queue holds no activity.
	 */
	private static RequestQueue requestQueue;

	public static class FileRequestQueue {
	}

	/**
	 * GET when data is null, else POST of data as form fields. The listener gets the body, or a
	 * null _result when the request failed; cache also keeps the body as the app's cache JSON file.
	 */
	public static void getRemoteFile(final Context context, String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		// One holder per request; it stays empty, with _result null, when the error listener
		// fires.
		final DownloadData result = new DownloadData();
		// A null data map selects GET; for POST, getParams hands the same map to Volley as the
		// form body.
		requestQueue.add(new StringRequest(data == null ? Method.GET : Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (cache) {
					try {
						File file = getCacheFile(context);
						// The cache folder may not exist yet on the first download.
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), response.getBytes("UTF-8"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				result._result = response;
				if (listener != null) {
					// Volley delivers both listeners on the main thread, so callbacks may touch
					// views.
					listener.onAsyncDownloadComplete(result);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onAsyncDownloadComplete(result);
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return data;
			}
		});
	}

	private static File getCacheFile(Context context) {
		// The folder name comes from the path_cache pattern filled with the app_id resource, so
		// every cached download overwrites the same app.json.
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		return new File(new File(context.getCacheDir(), folder), "app.json");
	}

	/**
	 * The app JSON kept by the last cached download, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(getCacheFile(context).toPath()), "UTF-8");
		} catch (IOException e) {
			// A missing or unreadable file gives an empty string rather than an exception.
			return "";
		}
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's token, so it works whichever field has focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// The mailing_list object of the stored app JSON, or null when the JSON has none.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The listener is called at once, with false when the device has no Bluetooth adapter or
		// it is turned off.
		listener.callback(adapter != null && adapter.isEnabled());
	}

	/**
	 * Registers this install once: the id the backend answers is kept with setAppsBuilderId.
	 */
	public static void registerDevice(final Activity activity) {
		// Only an install with no stored id posts; once an id is kept, later starts skip the
		// request.
		if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(DownloadData value) {
					try {
						// A failed request or an answer without an id throws here and is only
						// logged, so the id stays empty and the next start tries again.
						AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(value._result).getString("id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, false);
		}
	}

	/**
	 * Adds a fresh login form to the activity's content, in place of any earlier one.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Removing any earlier form found by its login id keeps a single form in the content view.
		View old = content.findViewById(R.id.login);
		if (old != null) {
			content.removeView(old);
		}
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		// Added last, so it draws above the rest of the content.
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundColor(0x99000000);
		// Clickable so touches stop at the form and do not reach the views under it.
		view.setClickable(true);
	}

	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		// With password false the password field is gone and only the other fields show.
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the form before no runs; OK leaves the form up, so yes decides when
				// it goes away.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * Asks for the login of pageoption.auth, unless first is true and the last login is younger
	 * than its timeout in minutes. The page behind (view) is hidden while the form shows.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, boolean first) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The app JSON must hold pageoption.auth; its timeout in minutes, message and facebook_id
		// drive everything below.
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		long last = app.getTimeoutAuthentication(activity);
		// A stored time of -1 means no login yet. Example: a timeout of 30 gives 1,800,000 ms, so
		// a login stored 10 minutes ago skips the form; with first false the form always shows.
		if (first && last != -1 && new Date().getTime() - last < auth.optLong("timeout") * 60 * 1000) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View form = inflateLoginView(activity);
		prepareDialogStyle(activity, form);
		((TextView) form.findViewById(R.id.message)).setText(auth.optString("message"));
		final EditText uname = (EditText) form.findViewById(R.id.username);
		final EditText password = (EditText) form.findViewById(R.id.password);
		uname.setVisibility(View.VISIBLE);
		// The page behind stays hidden while the form is up.
		view.setVisibility(View.GONE);

		// Shared by the password and Facebook paths: it stores the login time that the timeout
		// check reads, turns on the logout buttons, hides the form and shows the page again before
		// reporting SUCCESS.
		final OnABAuthListener loggedIn = new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult value) {
				app.setTimeoutAuthentication(activity);
				app.setButtonLogout(activity, true, true);
				form.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				listener.onAuthListener(ABResult.SUCCESS);
			}
		};
		Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				String username = uname.getText().toString();
				String pass = password.getText().toString();
				// Empty fields are refused here, and no request is sent.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pass)) {
					app.getAbMessageBar(activity, true).show(WRONG_LOGIN, "OK", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username);
				data.put("password", pass);
				// The login path is a format pattern that takes the app id; the credentials go as
				// form fields, and the answer is not cached.
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData value) {
						JSONObject response = null;
						try {
							// A failed request leaves _result null; parsing then fails and the
							// case is handled as a wrong login.
							response = new JSONObject(value._result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only an answer with success true logs in; otherwise the form stays up
						// for another try.
						if (response != null && response.optBoolean("success")) {
							app.setUserProfile(activity, response.optString("user_profile"));
							loggedIn.onAuthListener(ABResult.SUCCESS);
						} else {
							app.getAbMessageBar(activity, true).show(WRONG_LOGIN, "OK", -1, null);
						}
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			@Override
			public void run() {
				// Cancel reports FAILED to the caller.
				listener.onAuthListener(ABResult.FAILED);
			}
		};

		final String facebookId = auth.optString("facebook_id");
		// The Facebook button shows only when the JSON gives an id, and it hands on loggedIn, so a
		// Facebook login ends the same way as a password login.
		if (!TextUtils.isEmpty(facebookId)) {
			View facebook = form.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(activity, facebookId, null, loggedIn);
				}
			});
		}
		// OK and cancel are wired last, with the password field shown.
		prepareRunnableAuth(activity, form, yesClick, noClick, true);
	}

	/**
	 * Posts the stored id to the logout path and forgets the login here: the login time, the
	 * user profile and the logout buttons.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The id is read first. The local state is cleared before the request is sent, so a failed
		// request still leaves the user logged out here.
		data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		// The logout path takes the app id; the caller's callback gets the result whether the
		// request succeeds or fails.
		getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId()), data, callback, false);
	}
}
