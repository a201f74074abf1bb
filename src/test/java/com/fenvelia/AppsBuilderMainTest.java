/*
 * Robolectric tests of the launch flow and the application's steps against a local Backend that
 * serves files from stubs/data on port 8765 and records posted forms by path. Every test starts
 * from a plain Activity with app id 1, no in-memory app JSON and no location client. Network
 * answers arrive on Volley threads, so waitFor sleeps and runs the main looper until a condition
 * holds. The end-to-end tests drive AppsBuilderMain through login, mailing list, promo and home by
 * clicking the inflated views; the others call one step at a time and collect what it reports.
 */
package com.fenvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.fenvelia.AppsBuilderApplication.ABResult;
import com.fenvelia.Other.MessageBar;

import backend.Backend;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	/**
	 * The base URL the app is expected to read, on the same port as the Backend; the server
	 * setting test compares getServer with it.
	 */
	static final String SERVER = "http://localhost:8765/";
	/**
	 * Static so one backend serves every test; setUp makes it only when missing, and the retry
	 * test stops it and starts a new one.
	 */
	static Backend backend;

	Activity activity;
	AppsBuilderApplication app;
	/**
	 * Collects, in order, every ABResult the callbacks of a test report.
	 */
	final List<ABResult> results = new ArrayList<ABResult>();

	@Before
	public void setUp() throws Exception {
		if (backend == null) {
			backend = new Backend(new File("stubs/data"), 8765);
		}
		// The app JSON is held in a static field that outlives a test, so each test resets it by
		// reflection and getJsonApp has to read preferences and files again.
		clearJsonApp();
		// Also static; reset so the registration test sees the client connected by its own start.
		AppsBuilderApplication.mLocationClient = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		app.setAppId(activity, 1);
		// A fixed device id, so the registration test can find it among the posted forms.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	static void clearJsonApp() throws Exception {
		Field json = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		json.setAccessible(true);
		// The null first argument is enough because jsonApp is static.
		json.set(null, null);
	}

	static JSONObject sample() throws Exception {
		// The same app.json the backend serves for app 1, read straight from disk.
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/apps/1/app.json").toPath())));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds; the final assert then fails the test if
		// the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Volley posts its answers to the main looper, which Robolectric runs only when it is
			// idled.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	static boolean shows(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown is false when the view or any parent is hidden, so a form set to GONE counts as
		// not shown.
		return view != null && view.isShown();
	}

	static String lastPost(String path, String field) {
		List<Map<String, String>> forms = backend.posted.get(path);
		// Null when nothing was posted to that path; otherwise the field from the latest form.
		return forms == null ? null : forms.get(forms.size() - 1).get(field);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void login(Activity activity, String password) throws InterruptedException {
		// The password field shows only on the login form, so its appearance marks the login step.
		waitFor(() -> shows(activity, R.id.password));
		fill(activity, R.id.username, "sample");
		fill(activity, R.id.password, password);
	}

	/** Clicks a button of the login form, declines the mailing list, closes the promo: the home's titles. */
	static List<String> toHome(Activity activity, int loginButton) throws InterruptedException {
		activity.findViewById(loginButton).performClick();
		// The mailing list prompt is told apart from the login form by showing a username field
		// without a password field; cancel declines it.
		waitFor(() -> shows(activity, R.id.username) && !shows(activity, R.id.password));
		activity.findViewById(R.id.cancel).performClick();
		waitFor(() -> shows(activity, R.id.promopopupContainer));
		// The promo's button is looked up inside promopopupContainer, since a message bar uses the
		// same mbButton id.
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		// The home ListView is the first child of the content view, because forms and bars are
		// added after it.
		ListView home = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		// A null adapter reads as an empty home.
		for (int i = 0; home.getAdapter() != null && i < home.getAdapter().getCount(); i++) {
			titles.add((String) home.getAdapter().getItem(i));
		}
		assertTrue(home.isShown());
		return titles;
	}

	@Test
	public void startLogsInAndShowsTheHome() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// A wrong password shows WRONG_LOGIN in a bar and keeps the form, so the right password
		// can be typed into the same form.
		login(main, "wrong");
		main.findViewById(R.id.ok).performClick();
		waitFor(() -> shows(main, R.id.mbMessage));
		assertEquals("Wrong username or password.", text(main, R.id.mbMessage));
		assertTrue(shows(main, R.id.login));
		login(main, "secret");
		List<String> titles = toHome(main, R.id.ok);
		System.out.println("Home: " + titles);
		assertEquals(Arrays.asList("News", "Contacts"), titles);
		// The beacons step stored beacon 1, enabled, with its message from the sample JSON.
		assertEquals("1:1:Welcome to the shop ", beacons());
	}

	@Test
	public void startWithoutAppJsonShowsRetryThatDownloadsAgain() throws Exception {
		// With the backend gone the download fails and no earlier copy exists, so the integrity
		// check fails and RETRY shows; after a new backend starts, the click downloads again and
		// reaches the login.
		backend.stop();
		backend = null;
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shows(main, R.id.mbButton));
		assertEquals("RETRY", text(main, R.id.mbButton));
		backend = new Backend(new File("stubs/data"), 8765);
		main.findViewById(R.id.mbButton).performClick();
		waitFor(() -> shows(main, R.id.password));
	}

	@Test
	public void facebookLoginReachesTheHomeAndMenuLogoutAsksAgain() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The Facebook button appears once the app JSON with a facebook_id has loaded.
		waitFor(() -> shows(main, R.id.facebook));
		assertEquals(Arrays.asList("News", "Contacts"), toHome(main, R.id.facebook));
		assertTrue(app.getFacebookAuthenticate());
		// The user profile is stored after the login, so the test waits for it.
		waitFor(() -> app.getUserProfile(main).contains("facebook"));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Logout", menu.findItem(AppsBuilderApplication.MENU_LOGOUT).getTitle());

		// Logout should clear the Facebook state, post the stored id to the app's logout path and
		// drop the profile; a fresh start then asks for the password again.
		assertTrue(shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT));
		waitFor(() -> !app.getFacebookAuthenticate());
		assertEquals(AppsBuilderApplication.getAppsBuilderId(main), lastPost("/apps/1/logout", "id"));
		assertFalse(app.enabledUserProfile(main));
		AppsBuilderMain next = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shows(next, R.id.password));
	}

	@Test
	public void loginYoungerThanTimeoutIsNotAskedAgain() throws Exception {
		// A bare View stands for the page the login form hides.
		View page = new View(activity);
		AppsBuilderApplication.setJsonApp(activity, sample());
		app.setTimeoutAuthentication(activity);
		// A login time stored just now with first true reports SUCCESS and shows no form; with
		// first false the form shows even though the login is young, and cancel adds FAILED.
		app.checkAuthApp(activity, page, sample(), value -> results.add(value), true);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertFalse(shows(activity, R.id.login));

		app.checkAuthApp(activity, page, sample(), value -> results.add(value), false);
		assertTrue(shows(activity, R.id.password));
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.FAILED), results);
	}

	@Test
	public void facebookLoginWithoutNetworkIsRefused() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sample());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the Facebook click shows a message and reports nothing, leaving
		// the Facebook state off.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.checkAuthApp(activity, new View(activity), sample(), value -> results.add(value), true);
		activity.findViewById(R.id.facebook).performClick();
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertTrue(results.isEmpty());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void mailingListRefusesBadEmailThenRegistersOnce() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sample());
		// The mailing list prompt uses the login form; a bad email shows a bar and keeps the form,
		// and that bar is closed before the next try.
		app.mailingList(activity, value -> results.add(value));
		fill(activity, R.id.username, "not an email");
		activity.findViewById(R.id.ok).performClick();
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertTrue(shows(activity, R.id.login));
		activity.findViewById(R.id.mbButton).performClick();

		fill(activity, R.id.username, "reader@example.com");
		activity.findViewById(R.id.ok).performClick();
		// A valid email hides the form and thanks the user; SUCCESS is reported only when the
		// thank-you bar is dismissed, and the email reaches the backend afterwards.
		assertFalse(shows(activity, R.id.login));
		assertEquals("Thank you for joining!", text(activity, R.id.mbMessage));
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		waitFor(() -> "reader@example.com".equals(lastPost("/mailing_list", "email")));

		// A second call reports at once without showing the form.
		app.mailingList(activity, value -> results.add(value));
		assertEquals(2, results.size());
		assertFalse(shows(activity, R.id.login));
	}

	@Test
	public void promoShowsTheBackendHtmlUntilOk() throws Exception {
		app.promoPopup(activity, value -> results.add(value));
		waitFor(() -> shows(activity, R.id.promopopupContainer));
		WebView content = (WebView) activity.findViewById(R.id.content);
		// The promo's HTML from the backend is loaded into the content WebView, and nothing is
		// reported until OK is clicked.
		assertEquals("<h1>This week: 20% off</h1>", shadowOf(content).getLastLoadDataWithBaseURL().data);
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertFalse(shows(activity, R.id.promopopupContainer));

		// For app id 2 the step still reports, and the content view keeps only its single first
		// child, so no promo is added.
		app.setAppId(activity, 2);
		app.promoPopup(activity, value -> results.add(value));
		waitFor(() -> results.size() == 2);
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void messageBarHidesOnClickOrByItself() {
		MessageBar bar = app.getAbMessageBar(activity, false);
		// Without autoHide the bar stays until its button is clicked, which removes it and runs
		// the listener.
		bar.show("Saved", "UNDO", -1, () -> results.add(ABResult.SUCCESS));
		assertEquals("UNDO", text(activity, R.id.mbButton));
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(1, results.size());
		assertNull(activity.findViewById(R.id.mbMessage));

		app.getAbMessageBar(activity, true).show("Offline", "OK", -1, null);
		// With autoHide the bar is still there after 1 s and gone after 5 more, beyond the hide
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shows(activity, R.id.mbMessage));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(activity.findViewById(R.id.mbMessage));
	}

	@Test
	public void beaconsSyncAddsUpdatesAndDisables() throws Exception {
		JSONObject json = sample();
		// A copy of beacon 1 with id 2, so the first sync stores two enabled rows.
		JSONObject second = new JSONObject(json.getJSONArray("beacons").getJSONObject(0).toString()).put("id", 2);
		json.getJSONArray("beacons").put(second);
		AppsBuilderApplication.setJsonApp(activity, json);
		app.beacons(activity, value -> results.add(value));
		assertEquals("1:1:Welcome to the shop 2:1:Welcome to the shop ", beacons());

		// Changing beacon 1 and dropping beacon 2 from the JSON should update row 1 and keep row 2
		// disabled with its old message.
		json.getJSONArray("beacons").getJSONObject(0).put("message", "Sale today");
		json.getJSONArray("beacons").remove(1);
		app.beacons(activity, value -> results.add(value));
		assertEquals("1:1:Sale today 2:0:Welcome to the shop ", beacons());

		// A JSON without beacons still lets the step report, giving three results.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject().put("categories", new JSONArray()));
		app.beacons(activity, value -> results.add(value));
		assertEquals(3, results.size());
	}

	/**
	 * Each row reads as id:enabled:message followed by a space, in cursor order.
	 */
	String beacons() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity);
		db.open();
		String rows = "";
		for (Cursor c = db.getAllBeacons(); c.moveToNext(); ) {
			rows += c.getInt(c.getColumnIndex("_id")) + ":" + c.getInt(c.getColumnIndex("enabled")) + ":" + c.getString(c.getColumnIndex("message")) + " ";
		}
		db.close();
		return rows;
	}

	@Test
	public void startRegistersTheDeviceOnceAndConnectsLocation() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The device id is stored once the registration answer arrives; the backend got device-1,
		// and the location client is connected.
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
		assertEquals("device-1", lastPost("/devices", "device"));
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		int registrations = backend.posted.get("/devices").size();
		// A second start must not post to the devices path again, as the unchanged count shows.
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		waitFor(() -> shows(main, R.id.password));
		assertEquals(registrations, backend.posted.get("/devices").size());
	}

	@Test
	public void startFromPushShowsItsText() {
		Intent intent = new Intent(activity, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offer");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// The push message shows at once, without waiting for the network.
		assertEquals("New offer", text(main, R.id.mbMessage));
	}

	@Test
	public void imagesLoadFromTheBackendAndMemoryCache() throws Exception {
		String url = SERVER + "apps/1/image.png";
		Bitmap[] loaded = new Bitmap[2];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				loaded[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		waitFor(() -> loaded[0] != null);
		// The stub image is 16 pixels wide; a second get returns the bitmap at once from the
		// memory cache.
		assertEquals(16, loaded[0].getWidth());
		assertTrue(AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap() != null);

		// A plain ImageRequest added through the application also reaches the backend.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, bitmap -> loaded[1] = bitmap, 0, 0, null, null));
		waitFor(() -> loaded[1] != null);
	}

	SharedPreferences preferences() {
		return activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void serverSettingIsStoredButReleaseReadsBaseurl() {
		// setServer stores a non-empty value under server, yet getServer still returns SERVER; an
		// empty value stores SERVER.
		app.setServer(activity, "http://other:9000/");
		assertEquals("http://other:9000/", preferences().getString("server", null));
		assertEquals(SERVER, app.getServer());
		app.setServer(activity, "");
		assertEquals(SERVER, preferences().getString("server", null));
	}

	@Test
	public void jsonAppComesFromMemoryThenPreferenceThenCacheFile() throws Exception {
		preferences().edit().putString("json", "{\"from\": \"preference\"}").commit();
		// getJsonApp reads the preference once and then keeps the result in memory, so a later
		// change to the preference is not seen.
		assertEquals("preference", AppsBuilderApplication.getJsonApp(activity).getString("from"));
		preferences().edit().putString("json", "{\"from\": \"changed\"}").commit();
		assertEquals("preference", AppsBuilderApplication.getJsonApp(activity).getString("from"));

		clearJsonApp();
		preferences().edit().remove("json").commit();
		// Without memory or a preference, the cache file app1/app.json is read and copied into the
		// preference; with neither, the result is null.
		File cache = new File(activity.getCacheDir(), "app1/app.json");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), "{\"from\": \"cache\"}".getBytes());
		assertEquals("cache", AppsBuilderApplication.getJsonApp(activity).getString("from"));
		assertTrue(preferences().getString("json", "").contains("cache"));

		clearJsonApp();
		preferences().edit().remove("json").commit();
		cache.delete();
		assertNull(AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeIsWalkedAndExtendedByIndexes() throws Exception {
		JSONObject json = sample();
		AppsBuilderApplication.setJsonApp(activity, json);
		// Indexes walk the category tree: [0, 0] is the first child of the first category, a null
		// list gives the whole JSON, and an index that is out of range or has no child there gives
		// null.
		assertEquals("Local news", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))).getString("title"));
		assertEquals(json, AppsBuilderApplication.getABCategory(activity, null));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(5))));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))));

		// addContentToTree puts the given array as the children of category 1, so [1, 0] now finds
		// them.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1)), new JSONArray().put(new JSONObject().put("title", "Phone")));
		assertEquals("Phone", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))).getString("title"));
	}

	@Test
	public void feedIsHandedOnOnceAndFirstStartIsTrueOnce() throws Exception {
		// setNextFeed returns a key; getFeed hands the feed back once and removes it from the
		// preferences, so a second read gives null.
		String key = app.setNextFeed(activity, new JSONObject().put("page", 3));
		assertEquals(3, app.getFeed(activity, key).getInt("page"));
		assertFalse(preferences().contains(key));
		assertNull(app.getFeed(activity, key));
		// isFirstStart is true only on its first call.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
	}

	@Test
	public void userProfileCountsOnlyBeyondThreeCharacters() {
		assertFalse(app.enabledUserProfile(activity));
		// A stored profile of "{}" does not count as enabled, while {"id": 1} does.
		app.setUserProfile(activity, "{}");
		assertFalse(app.enabledUserProfile(activity));
		app.setUserProfile(activity, "{\"id\": 1}");
		assertTrue(app.enabledUserProfile(activity));
	}
}
