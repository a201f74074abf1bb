/*
 * Holds app-wide state for an app driven by a JSON description: the app JSON, demo or release
 * mode, the server URL, layout flags, and a lazily built Volley image queue and loader kept in
 * static fields. Most settings are persisted in one private preferences file, so they survive a
 * process restart. init reads the launching intent and reports PUSH, DEMO or RELEASE to its
 * caller, and only release mode sets the app id that getJsonApp checks before writing the loaded
 * JSON back. The JSON "categories" array is a tree that getABCategory and addContentToTree walk
 * with lists of indexes. Startup steps such as mailingList, promoPopup, beacons and checkAuthApp
 * report completion through listener interfaces, and the class also serves as the Facebook session
 * callback.
 */
package com.fenvelia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageRequest;
import com.fenvelia.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = AppsBuilderApplication.class.getSimpleName();
	// App Mode Options
	public static enum ABMode {
		/**
		 * PUSH is chosen by init when the launching intent carries AB_NOTIFICATION_PUSH_INTENT;
		 * otherwise DEMO or RELEASE follows the demo string resource.
		 */
		DEMO,
		RELEASE,
		PUSH,
	}

	/**
	 * In this class only checkForIntegrity produces FAILED; every listener call here passes
	 * SUCCESS.
	 */
	public static enum ABResult {
		SUCCESS,
		FAILED,
	}
	/**
	 * The one private preferences file that every persisted value in this class uses, including
	 * feeds, the app JSON, auth flags, the profile and the server URL.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.fenvelia.AB_SHARED_PREFERENCES";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.fenvelia.PUSH_INTENT";
	public static final String AB_BROADCAST = "com.fenvelia.intent.action.broadcast";
	public static final String AB_SERVICES = "com.fenvelia.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BEACONS_SERVICES = "com.fenvelia.intent.action.beacons_services";

	/* Menu Options */
	public static final int MENU_LOGOUT = 0x00FFFFF1;
	public static final int MENU_PROFILE = 0x00FFFFF2;

	// Notification Types
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Static so isDemoApp can be read without an instance; init sets it from the demo resource.
	 */
	private static boolean demo = false;
	/**
	 * Stays 0 until init runs in release mode; getJsonApp treats 0 as no app id yet.
	 */
	private static int APP_ID = 0;
	/**
	 * Cached base URL: getServer overwrites it in release mode and, in demo mode, fills it from
	 * preferences only while it is null.
	 */
	private String server = null;
	/**
	 * In-memory app description, loaded lazily by getJsonApp and replaced by setJsonApp;
	 * addContentToTree edits it in place.
	 */
	private static JSONObject jsonApp;
	/**
	 * Size passed to BitmapLruImageCache: 4 * 1024 * 1024 = 4194304.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024; // 4MiB

	private boolean noLandscape;
	private boolean gpsEnabled;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	/**
	 * Holds the result of the latest getFeed call; each call replaces it, with null when parsing
	 * fails.
	 */
	private JSONObject feeds;

	private MediaPlayer player;

	/**
	 * Shared by all activities and created once, so its disk cache folder comes from whichever
	 * activity first asks for it.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageCache mImageCache;

	private static WebView advWebView;
	/**
	 * authCallback and activity are set by facebookLoginClicked and read later in facebookView, so
	 * a login call must come before any session callback.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	public boolean facebookSessionStarted = false;

	/**
	 * Not assigned in this class; getGoogleServicesLocationClient returns whatever it holds after
	 * asking AppsBuilderExtra to set up location retrieval.
	 */
	public static LocationClient mLocationClient;

	public static boolean hasBeacons(Activity activity) {
		boolean enabled = false;
		// True only when the app JSON has a non-empty "beacons" array; the second getJsonApp call
		// returns the same cached static object.
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
			if (beacons.length() > 0) {
				enabled = true;
			}
		}
		return enabled;
	}

	/**
	 * Init
	 * Prepare Main Activity
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {
		// A non-null push extra skips all setup below: only PUSH is reported, and layout, server,
		// demo flag and app id keep their previous values.
		Intent intent = activity.getIntent();
		String extra = intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);

		// Push Notification
		if (extra != null) {
			onABModeListener.callback(ABMode.PUSH);
		} else {
			// Set Application Layout
			setAppLayoutTab(false);
			// Layout flags and the landscape restriction are reset to false on every non-push
			// start.
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);

			setNoLandscape(false);
			// Demo and GPS flags come from string resources compared with "1"; any other value,
			// such as "0", means off.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and commit it, so the
			// stored server starts from that default.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));

	
			AppsBuilderExtra serviceSdk = new AppsBuilderExtra();
			serviceSdk.initUserLocationRetrieve(activity, AppsBuilderApplication.this);

			// Register this device for Push Notification
			Utilities.registerDevice(activity);

			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			} else {
				// Only release mode sets the app id; parseInt throws NumberFormatException if the
				// app_id resource is not a decimal integer. In demo mode APP_ID keeps its previous
				// value, 0 in a fresh process.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * MessageBar
	 * AppBuilder Message Bar for Toast Messages
	 */
	public MessageBar getAbMessageBar(Activity parent, boolean callback) {
		return new MessageBar(parent, callback);
	}

	/**
	 * Get Google Location Client
	 * App needs user location
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// While the field is null, location retrieval is set up first; if that setup leaves the
		// field unassigned, null is returned.
		if (mLocationClient == null) {
			AppsBuilderExtra serviceSdk = new AppsBuilderExtra();
			serviceSdk.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	/**
	 * Set APP Demo Status
	 */
	private void setAppDemo(boolean demo) {
		this.demo = demo;
	}

	/**
	 * Get APP Demo Status
	 * @return true if is demo
	 */
	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Get RequestQueue
	 *
	 * Initialize image download queue
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			// The disk cache lives under the activity's cache directory, in a folder built from
			// the path_cache format and the app_id resource plus "/images"; the queue is started
			// once and reused by every later caller.
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}

	/**
	 * Add Image Request to RequestQueue
	 */
	public static void addImageRequest(Activity activity, ImageRequest request) {
		// Going through getRequestImgQueue means the first request also creates and starts the
		// queue.
		getRequestImgQueue(activity).add(request);
	}

	/**
	 * Get ImageLoader
	 * Handle Image Request for Network Volley Image View && ImageLoader
	 * @return ImageLoader
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			// Memory cache and loader are built together on first use and share the image queue,
			// so the loader and addImageRequest use one disk cache.
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	public void setButtonLogout(Context context, boolean menuEnable, boolean homeEnable) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Two keys, each committed on its own; both read back as false until set.
		editor.putBoolean("auth_buttonMenuLogout", menuEnable).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeEnable).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean appLayoutFixedMenu) {
		isLayoutFixedMenu = appLayoutFixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean appLayoutTab) {
		this.isLayoutTab = appLayoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean appLayoutTabSlide) {
		isLayoutTabSlide = appLayoutTabSlide;
	}

	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 when
		// nothing was stored, which no real timestamp equals.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Read-and-clear: the first call after install returns true and commits false, so every
		// later call returns false, even in the same session.
		Boolean first = settings.getBoolean("first_start", true);
		if (first) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return first;
	}

	public static void setAppsBuilderId(Context context, String id) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", id).commit();
	}

	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// An empty string comes back until an id has been stored.
		return settings.getString("appsbuilderid", "");
	}

	public void setAppId(Activity activity, int appId) {
		// Static, so the id is shared by all callers; the activity argument is not used.
		AppsBuilderApplication.APP_ID = appId;
	}

	public void setServer(Activity activity, String server) {
		// A null or empty argument falls back to the baseurl resource; either way the chosen value
		// is committed under "server".
		if (server != null && !TextUtils.isEmpty(server)) {
			this.server = server;
		} else {
			this.server = activity.getString(R.string.baseurl);
		}

		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}

	public String getServer() {
		// In release mode the baseurl resource always replaces the field; in demo mode a set field
		// is kept, and only a null field is loaded from the stored "server" value, defaulting to
		// baseurl.
		if (!isDemoApp()) {
			this.server = getString(R.string.baseurl);
		} else {
			if (this.server == null) {
				SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				this.server = settings.getString("server", getString(R.string.baseurl));
			}
		}
		return this.server;
	}

	public static int getAppId() {
		return APP_ID;
	}

	public String setNextFeed(Activity activity, JSONObject feed) {
		// Save previous page feed in preferences file
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.putString(key , feed.toString())
				.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Reading is one-shot: the entry is removed before it is parsed, so each key can be fetched
	 * only once; an unknown or consumed key gives null.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		// Read the stored feed and remove it from preferences file
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		// Parse the stored feed
		try {
			// The default "" is not valid JSON, so a missing key lands in the catch.
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			this.feeds = null;
		}
		return feeds;
	}

	public static void setJsonApp(Context context, JSONObject jsonApp) {
		// Updates the static copy and commits it as "json" so getJsonApp can rebuild it after a
		// restart; a null jsonApp throws on toString after the field is already set.
		AppsBuilderApplication.jsonApp = jsonApp;
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("json", jsonApp.toString()).commit();
	}

	public static JSONObject getJsonApp(Context context) {
		// Load order: static copy, then the "json" preference, then Utilities.getCacheJsonFile
		// when the preference is empty. If parsing fails the field stays null, null is returned,
		// and the next call tries again.
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");

			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The loaded JSON is written back to preferences only once an app id has been set and
			// it parsed. init sets it only in release mode, so in demo mode the copy read from the
			// cache file is not persisted here.
			if (getAppId() != 0 && jsonApp != null) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}

	/**
	 * setFacebookPreferences
	 *
	 * Save whether the user authenticated with Facebook
	 * @param authenticated
	 */
	public void setFacebookPreferences(boolean authenticated) {
		// getFacebookAuthenticate reads this flag back, defaulting to false.
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authenticated).commit();
	}

	/**
	 * getFacebookAuthenticate
	 * If Authentication was made by Facebook return true
	 * @return true if Authentication made by Facebook
	 */
	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}

	public WebView getAdvWebView() {
		// The field is static, so this getter and setter share one view across all instances.
		return advWebView;
	}

	public void setAdvWebView(WebView advWebView) {
		AppsBuilderApplication.advWebView = advWebView;
	}

	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		// One player per Application instance, created on first request and returned to every
		// later caller.
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	public ABResult checkForIntegrity(Activity parent, JSONObject result) {
		boolean checked = true;
		// FAILED when result is null, lacks "categories", or that array is empty; e.g.
		// {"categories":[]} fails and {"categories":[{}]} succeeds. The parent argument is not
		// used.
		if (result == null || !result.has("categories") || result.optJSONArray("categories").length() <= 0) {
			checked = false;
		}
		return checked ? ABResult.SUCCESS : ABResult.FAILED;
	}

	public void logout(Activity parent, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(parent, callback);
	}

	public void checkAuthApp(final Activity activity, final View view, JSONObject jsonPageOption, final OnABAuthListener listener, final boolean first) {
		boolean enableAuth = false;
		JSONObject auth = null;
		// A "pageoption" value that is not an object makes the chained call throw
		// NullPointerException; it is caught with auth still null, so the page counts as open.
		try {
			if (jsonPageOption != null && jsonPageOption.has("pageoption")) {
				auth = jsonPageOption.optJSONObject("pageoption").optJSONObject("auth");
			}

			if (auth != null) {
				// Auth is on when pageoption.auth exists and its "enable" flag is true or absent;
				// e.g. {"pageoption":{"auth":{}}} turns it on, while {"pageoption":{}} leaves it
				// off.
				enableAuth = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// With auth off the listener gets SUCCESS at once on the calling thread; otherwise
		// Utilities.checkForAppAuth runs on the UI thread and receives the listener.
		if (auth == null || !enableAuth) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
	 			@Override
	 			public void run() {
					Utilities.checkForAppAuth(activity, view, listener, first);
				}
			});
		}
	}

	/**
	 * Prepare Activity Runnable
	 * Run Runnable into Main Thread
	 */
	public static void prepareRunnableMainThread(Activity activity, Runnable runnable) {
		// A null activity drops the runnable, so any listener it would call is never invoked.
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}


	/**
	 * Disable logout buttons if page options contain no 'auth'
	 */
	public void checkForAuth(Activity activity){
		JSONObject json = getJsonApp(activity);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			// Only an existing pageoption without an "auth" key turns both logout flags off; a
			// missing pageoption or one with auth leaves the stored flags as they are. A null app
			// JSON throws inside the try and is printed.
			if(pageoption != null && !pageoption.has("auth")){
				setButtonLogout(activity, false, false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		final JSONObject result = Utilities.getMailingListEnabled(activity);
		// The prompt is shown only when the remote config enables it and the user has neither
		// registered nor declined before; otherwise the callback gets SUCCESS at once.
		if (result != null && result.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = result.optString("message_thx", "");
			final String mailingListMessage = result.optString("message", "");
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// The address is looked up in the activity's view tree, not in the view
					// inflated below.
					EditText uname = (EditText) activity.findViewById(R.id.username);
					String username = uname.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();

					if (TextUtils.isEmpty(username) || !ev.isValid(username)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					// An empty or invalid address shows a retry message whose click handler does
					// nothing, so the job callback is not called and the user must try again or
					// decline.
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						});
					} else {
						// Mailing list registration
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl =  getServer() + activity.getString(R.string.mailing_list_register);

						data.put("email", username);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);

						// The job callback fires only when the user taps OK on the thanks message.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					// Declining also sets the registered flag, so the prompt is not offered again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			prepareRunnableMainThread(activity, new Runnable() {
	 			@Override
	 			public void run() {
					// The dialog is built on the UI thread, reusing the login view with an email
					// input type and the remote message text.
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView message = (TextView) view.findViewById(R.id.message);
					EditText uname = (EditText) view.findViewById(R.id.username);
					message.setText(mailingListMessage);
					uname.setHint("email@");
					uname.setText("");
					uname.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					uname.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
	 			}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// URL is the server plus the get_promo_popup format filled with the app id.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());

		OnAsyncDownloadCompleteListener callback = new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData value)	{
				try {
					String sResponse = value._result;
					JSONObject jResult = new JSONObject(sResponse);
					final String content = jResult.optString("message");
					// A missing or empty "message" completes at once; otherwise the listener waits
					// for the OK tap on the popup.
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						container.post(new Runnable() {
							@Override
							public void run () {
								LayoutInflater inflater = activity.getLayoutInflater();
								// With a non-null root, inflate attaches the layout to the
								// activity content and returns that root, so the lookups below
								// search the whole content view.
								View view = inflater.inflate(R.layout.promopopup, container);
								final View mContainer = view.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The popup is hidden rather than removed when OK is
										// tapped.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The HTML is loaded with the server URL as base, so relative
								// links in it resolve against the server.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e){
					// Any failure, including an unparsable response, still reports SUCCESS to the
					// listener.
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		};

		Utilities.getRemoteFile(activity, url, null, callback, false);
	}

	public void addContentToTree(Activity activity, ArrayList<Integer> indexes, JSONArray childs) {
		// indexes is a path through the categories tree: each index but the last enters that
		// node's "child" array, and the last picks the node whose "child" is replaced. E.g. [2,0]
		// replaces categories[2].child[0].child. Only the in-memory JSON changes; a bad index or
		// missing key throws JSONException and nothing is replaced.
		if (indexes != null && indexes.size() != 0) {
			try {
				JSONArray mCategories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for(i = 0; i < indexes.size() -1; i++){
					mCategories = mCategories.getJSONObject(indexes.get(i)).getJSONArray("child");
				}
				mCategories.getJSONObject(indexes.get(i)).put("child", childs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getABCategory
	 * Get Current AB Page Category
	 * @param parent Activity
	 * @param indexes Array With Level Parents
	 */
	public static JSONObject getABCategory(Activity parent, ArrayList<Integer> indexes) {
		JSONObject jPage = getJsonApp(parent);
		// Null or empty indexes return the whole app JSON. Otherwise the same path rule as
		// addContentToTree applies: [1] gives categories[1], [1,3] gives categories[1].child[3];
		// any missing key, bad index or null JSON gives null.
		if (!(indexes == null || indexes.size() == 0)) {
			try {
				try {
					JSONArray mCategories = jPage.getJSONArray("categories");
					int i = 0;
					for(i = 0; i < indexes.size() -1; i++){
						mCategories = mCategories.getJSONObject(indexes.get(i)).getJSONArray("child");
					}

					jPage = mCategories.getJSONObject(indexes.get(i));
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					jPage = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				jPage = null;
			}
		}
		return jPage;
	}

	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener listener) {
		// Activity and listener are stored first because the session callback needs both later.
		this.activity = activity;
		this.authCallback = listener;

		Session session = null;

		if (session == null) {
			// A saved state restores the session; otherwise a new one is built with the given
			// application id, and one that already loaded a cached token is opened for reading at
			// once.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}

			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookId).build();
			}

			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		// Sessions in CREATED, CLOSED_LOGIN_FAILED or CLOSED start a login when the network is up:
		// sessions neither opened nor closed are opened directly, others go through
		// openActiveSession. Without network only a message is shown and the listener is not
		// called.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			// Make sure we have internet connection
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				app.getAbMessageBar(activity, true)
					.show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every session state change, including the openings started above, ends up here.
		facebookView(session);
	}

	private void facebookView(final Session session) {
		// On an open session the Facebook flag is stored and the listener gets SUCCESS right away,
		// while the token is sent to the server on a new thread; the listener does not wait for
		// that request.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(
				new Runnable() {
					@Override
					public void run() {
						final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
						HashMap<String, String> data = new HashMap<String, String>();
						String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
						data.put("token", session.getAccessToken());
						Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
							@Override
							public void onAsyncDownloadComplete(DownloadData value) {
								String sResponse = value._result;
								try {
									JSONObject jResponse = new JSONObject(sResponse);
									// The server's user_profile is stored as text when the
									// response parses; any exception is ignored and the old
									// profile stays.
									app.setUserProfile(
										getApplicationContext(),
										jResponse.opt("user_profile").toString()
									);
								} catch (Exception e) {}
							}
						}, false);
					}
				}
			).start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}

	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// Closing also clears the cached token, and the Facebook flag is reset only when the
		// session was not already closed.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}


	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		// Copies the JSON beacons into the local database: disableAllBeacons runs first, then rows
		// whose id is already stored are updated and new ids are added. The callback waits for
		// Utilities.verifyBluetooth and sends SUCCESS whatever its answer.
		if (hasBeacons(activity)) {
			JSONObject jsonApp = getJsonApp(this.getApplicationContext());

			JSONArray iBeacons = jsonApp.optJSONArray("beacons");
			if (iBeacons != null && iBeacons.length() > 0) {
				Log.i("XXX", "beacon");

				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();

				// Get All Beacons Ids
				Cursor c = dbHelper.getAllBeacons();
				// Existing ids are collected first so each JSON beacon can choose update or add.
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();

				// Update Beacons Status
				for (int x = 0; x < iBeacons.length(); x++) {
					JSONObject iBeacon = iBeacons.optJSONObject(x);

					// optInt autoboxes to Integer, so contains compares ids by value; a missing
					// "id" reads as 0.
					if (ids.contains(iBeacon.optInt("id"))) {
						dbHelper.updateBeacon(
							iBeacon.optInt("id"),
							iBeacon.optBoolean("enabled"),
							iBeacon.optString("uuid"),
							iBeacon.optInt("major"),
							iBeacon.optInt("minor"),
							iBeacon.optDouble("longitude"),
							iBeacon.optDouble("latitude"),
							iBeacon.optString("message"),
							iBeacon.optString("redirect_url"),
							iBeacon.optString("distance"),
							iBeacon.optInt("timeout")
						);
					} else {
						dbHelper.addBeacon(
							iBeacon.optInt("id"),
							iBeacon.optBoolean("enabled"),
							iBeacon.optString("uuid"),
							iBeacon.optInt("major"),
							iBeacon.optInt("minor"),
							iBeacon.optDouble("longitude"),
							iBeacon.optDouble("latitude"),
							iBeacon.optString("message"),
							iBeacon.optString("redirect_url"),
							iBeacon.optString("distance"),
							iBeacon.optInt("timeout")
						);
					}
				}

				dbHelper.close();
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public interface OnABAuthListener {
		public void onAuthListener(ABResult value);
	}

	public interface OnJobCompleteListener {
		/**
		 * Completion callback for the startup steps mailingList, promoPopup and beacons.
		 */
		public void callback(ABResult value);
	}

	public interface OnSuccessListener {
		/**
		 * Receives the answer from Utilities.verifyBluetooth in beacons.
		 */
		public void callback(boolean value);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Volley Network Interface
	 */
	public interface OnAsyncDownloadCompleteListener {
		/**
		 * In this class only DownloadData._result is read, as the raw response text.
		 */
		public void onAsyncDownloadComplete(DownloadData value);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject result);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue value);
	}

	/**
	 * Packed Data Class
	 */
	static final class DownloadData {
	   /** Async result value. **/
	   public Bundle			_args;
	   /**
	    * Response body as text; callers here parse it as JSON.
	    */
	   public String			_result;
	}

    public void setUserProfile(Context context, String userProfile) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // enabledUserProfile reads this value back, and facebookView stores the server's
        // user_profile here.
        settings.edit().putString("user_profile", userProfile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    public boolean enabledUserProfile(Context context) {
        String userProfile = getUserProfile(context);
        // A stored profile counts only when longer than three characters; the default "" and short
        // values such as "{}" or "[]" give false.
        return userProfile.length() > 3;
    }
}
