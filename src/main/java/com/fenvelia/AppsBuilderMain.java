/*
 * Runs the launch flow. onCreate asks the application to init and gets back a mode: a push start
 * only shows the pushed text, while any other mode downloads the app JSON and falls back to the
 * stored copy when the request fails. The JSON is then checked and stored, and auth, mailing list,
 * promo popup and beacons run one after another, each started from the previous step's callback,
 * before the home list of category titles is filled. The ListView made in onCreate is both the
 * page the login form hides and the home itself. Logout from the menu recreates the activity, so
 * the whole flow starts again.
 */
package com.fenvelia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvelia.AppsBuilderApplication.ABMode;
import com.fenvelia.AppsBuilderApplication.ABResult;
import com.fenvelia.AppsBuilderApplication.DownloadData;
import com.fenvelia.AppsBuilderApplication.OnABAuthListener;
import com.fenvelia.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenvelia.AppsBuilderApplication.OnJobCompleteListener;
import com.fenvelia.Other.MessageBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: loads the app's JSON, asks for the login, runs the startup steps and shows the home.
 */
public class AppsBuilderMain extends Activity {

	/**
	 * Receives the mode that app.init reports; onCreate's listener chooses from it between showing
	 * a push message and downloading.
	 */
	public interface OnABModeListener {
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	private AppsBuilderApplication app;
	private ListView homeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		// Kept in a field because it is both the view the login form hides while it is up and the
		// list the home titles fill.
		homeView = new ListView(this);
		setContentView(homeView);
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					// A push start shows only the message; nothing is downloaded, so the list
					// stays empty.
					app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
				} else {
					download();
				}
			}
		});
	}

	private void download() {
		// The app_json resource is a format pattern that takes the app id, appended to the server
		// base; the last argument true means a successful body also overwrites the cache file.
		String url = app.getServer() + String.format(getString(R.string.app_json), AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData value) {
				JSONObject json = null;
				try {
					// A null _result means the request failed, and the JSON stored earlier is used
					// instead; a parse failure leaves json null, and it is passed on as it is.
					json = value._result == null ? AppsBuilderApplication.getJsonApp(AppsBuilderMain.this) : new JSONObject(value._result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				start(json);
			}
		}, true);
	}

	private void start(final JSONObject json) {
		// On failure nothing is stored, and RETRY starts the download again from the top.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, false).show("The app could not be loaded.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick() {
					download();
				}
			});
			return;
		}
		AppsBuilderApplication.setJsonApp(this, json);
		app.checkForAuth(this);
		// Every later step runs only inside the callback of the one before, so the order is fixed;
		// their results are ignored except a failed auth, which closes the activity.
		app.checkAuthApp(this, homeView, json, new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult value) {
				if (value == ABResult.FAILED) {
					finish();
					return;
				}
				app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult value) {
						app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult value) {
								app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
									@Override
									public void callback(ABResult value) {
										showHome(json);
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}

	private void showHome(JSONObject json) {
		ArrayList<String> titles = new ArrayList<String>();
		JSONArray categories = json.optJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			titles.add(categories.optJSONObject(i).optString("title"));
		}
		homeView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// Rebuilds the options menu now that the login state may have changed, so the Logout item
		// can appear.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (app.isButtonMenuLogoutHome(this)) {
			menu.add(0, AppsBuilderApplication.MENU_LOGOUT, 0, "Logout");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != AppsBuilderApplication.MENU_LOGOUT) {
			return super.onOptionsItemSelected(item);
		}
		// Logout clears the local login before its request ends; this callback runs on success and
		// on failure alike, and recreate restarts the launch flow so the login is asked again.
		app.logout(this, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData value) {
				if (app.getFacebookAuthenticate()) {
					app.onClickLogout(AppsBuilderMain.this);
				}
				recreate();
			}
		});
		return true;
	}
}
