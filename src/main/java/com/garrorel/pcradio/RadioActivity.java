/*
 * Hosts the player screen, refreshes the station catalogue in the background on a fresh start, and
 * offers a rate prompt once enough time has passed since the last reminder. CatalogTask downloads
 * one JSON document, parses its countries, groups and stations into memory, and rewrites radio.db
 * only after all of it has parsed. It then tells a still-shown PhonePlayerFragment to reload its
 * lists. The menu opens settings or the purchase popup, and both popups share storeListener. The
 * reminder time and the catalogue URL are read from the shared PCRadio preferences.
 */
package com.garrorel.pcradio;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.activity.BaseActivity;
import app.radio.util.AppLog;

import com.garrorel.pcradio.data.CountryItem;
import com.garrorel.pcradio.data.GroupItem;
import com.garrorel.pcradio.data.RadioChannel;
import com.garrorel.pcradio.fragments.PhonePlayerFragment;
import com.garrorel.pcradio.fragments.SettingsFragment;
import com.garrorel.pcradio.popup.ActivationPopup;
import com.garrorel.pcradio.popup.RateMePopup;
import com.garrorel.pcradiopd.R;

import data.storage.RadioDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class RadioActivity extends BaseActivity {
	static final String PREF_CATALOG_URL = "pref_catalog_url";
	static final String PREF_LAST_REMIND = "lastRemind";
	/**
	 * Three days in milliseconds: 3*24*60*60 = 259,200 int, then times 1000L gives the long
	 * 259,200,000.
	 */
	static final long REMIND_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio);
		// Only a fresh start downloads and checks the reminder; after a configuration change the
		// fragment manager restores the fragment, and neither step repeats.
		if (savedInstanceState == null) {
			showFragment(new PhonePlayerFragment(), false);
			// A saved catalogue URL is used first, and the default string resource is used when
			// none is stored.
			new CatalogTask().execute(Preferences.get(this).getString(PREF_CATALOG_URL, getString(R.string.default_catalog_url)));
			if (isRateDue()) {
				// The popup needs the window, which is there once the content is attached.
				final View content = findViewById(R.id.container);
				content.post(new Runnable() {
					@Override
					public void run() {
						new RateMePopup(content, storeListener).show();
					}
				});
			}
		}
	}

	// Due three days after the last reminder; the first start only notes the time, and -1 means
	// never again.
	private boolean isRateDue() {
		SharedPreferences preferences = Preferences.get(this);
		if (!preferences.contains(PREF_LAST_REMIND)) {
			preferences.edit().putLong(PREF_LAST_REMIND, System.currentTimeMillis()).apply();
			return false;
		}
		long lastRemind = preferences.getLong(PREF_LAST_REMIND, -1);
		// Example: a reminder stored four days ago gives 345,600,000 ms > 259,200,000, so it is
		// due. A stored -1 is never due.
		return lastRemind != -1 && System.currentTimeMillis() - lastRemind > REMIND_INTERVAL;
	}

	// Opens the app's store page.
	private final View.OnClickListener storeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The package name makes the link open this app's own listing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radio, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			showFragment(SettingsFragment.newInstance(), true);
			return true;
		}
		if (item.getItemId() == R.id.menu_buy) {
			// The purchase popup is anchored on the container and reuses the same store link.
			new ActivationPopup(findViewById(R.id.container), storeListener).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the catalogue and rebuilds radio.db with it. Nothing is cleared unless the whole
	 * catalogue was read, so a failed download keeps the stored one.
	 */
	private class CatalogTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			// The helper is opened for each run and closed in finally, whether the download
			// succeeds or fails.
			RadioDatabaseHelper database = new RadioDatabaseHelper(RadioActivity.this);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				// A Scanner with the \\A delimiter reads the whole stream as one token, the entire
				// JSON text. An empty body makes next() throw, which ends in the catch.
				JSONObject catalog = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				in.close();

				// All three lists are built in memory first, so a missing required key throws
				// JSONException before the database is touched.
				List<CountryItem> countries = new ArrayList<CountryItem>();
				JSONArray array = catalog.getJSONArray("countries");
				for (int i = 0; i < array.length(); i++) {
					CountryItem country = new CountryItem();
					country.id = array.getJSONObject(i).getInt("id");
					country.title = array.getJSONObject(i).getString("title");
					countries.add(country);
				}
				List<GroupItem> groups = new ArrayList<GroupItem>();
				array = catalog.getJSONArray("groups");
				for (int i = 0; i < array.length(); i++) {
					GroupItem group = new GroupItem();
					group.id = array.getJSONObject(i).getInt("id");
					group.title = array.getJSONObject(i).getString("title");
					groups.add(group);
				}
				List<RadioChannel> channels = new ArrayList<RadioChannel>();
				array = catalog.getJSONArray("stations");
				for (int i = 0; i < array.length(); i++) {
					JSONObject station = array.getJSONObject(i);
					JSONObject streams = station.getJSONObject("streams");
					RadioChannel channel = new RadioChannel();
					channel.id = station.getInt("id");
					channel.title = station.getString("title");
					// desc is the only optional station key: optString tolerates its absence,
					// while each get* call throws when its key is missing.
					channel.desc = station.optString("desc");
					channel.logo = station.getString("logo");
					channel.groupId = station.getInt("group");
					channel.countryId = station.getInt("country");
					channel.streamLow = streams.getString("low");
					channel.streamMedium = streams.getString("medium");
					channel.streamHigh = streams.getString("high");
					channels.add(channel);
				}

				// Channels are cleared first and countries last. Rows are then recreated in the
				// reverse order, countries and groups before the stations that carry their ids.
				database.clearTable(RadioChannel.class);
				database.clearTable(GroupItem.class);
				database.clearTable(CountryItem.class);
				for (CountryItem country : countries)
					database.getCountryDao().create(country);
				for (GroupItem group : groups)
					database.getGroupDao().create(group);
				for (RadioChannel channel : channels)
					database.getChannelDao().create(channel);
				return true;
			} catch (Exception e) {
				AppLog.logInfo("RadioActivity", "catalogue not updated: " + e);
				return false;
			} finally {
				database.close();
			}
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// The screen is reloaded even after a failure, so it shows whatever radio.db holds.
			if (!updated)
				Toast.makeText(RadioActivity.this, R.string.catalog_failed, Toast.LENGTH_SHORT).show();
			Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
			// The container may hold another fragment, such as settings. getView() is null when no
			// view exists, and reloadChannels needs the list views.
			if (fragment instanceof PhonePlayerFragment && fragment.getView() != null)
				((PhonePlayerFragment) fragment).reloadChannels();
		}
	}
}
