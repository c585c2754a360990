/*
 * Drives the player screen. It lists radio.db stations grouped by genre and filtered by the saved
 * country, keeps favourites in a separate database, and turns clicks into RadioHelper commands.
 * Service events arrive through the RadioListener methods while the helper is registered, between
 * onResume and onPause. Most of these methods update playing and songInfo and redraw through
 * showStation. groupChannels and favorites mirror the adapters row for row, so a click position
 * maps straight back to a station. Quality and country choices go to preferences, and the sleep
 * timer goes to AlarmManager.
 */
package com.garrorel.pcradio.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.fragment.BaseFragment;

import com.garrorel.pcradio.MyApp;
import com.garrorel.pcradio.data.CountryItem;
import com.garrorel.pcradio.data.FavoriteItem;
import com.garrorel.pcradio.data.GroupItem;
import com.garrorel.pcradio.data.RadioChannel;
import com.garrorel.pcradio.popup.ChannelInfoPopup;
import com.garrorel.pcradio.service.RadioHelper;
import com.garrorel.pcradio.service.RadioListener;
import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradiopd.R;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.core.ImageLoader;

import data.storage.FavoritesDatabaseHelper;
import data.storage.RadioDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen: the catalogue's groups and stations, the favourites grid, and the controls
 * of RadioService, whose events it shows.
 */
public class PhonePlayerFragment extends BaseFragment implements RadioListener {
	static final String PREF_QUALITY = "quality";
	static final String PREF_COUNTRY = "country";
	/**
	 * Indexed by the choice made in the timer dialog: 0 turns the timer off, and 1 to 4 stop after
	 * 15, 30, 60 or 90 minutes. R.array.timer_items must list its items in this same order.
	 */
	private static final int[] TIMER_MINUTES = { 0, 15, 30, 60, 90 };
	/**
	 * TITLE and TEXT bind each row's "title" key to text1 of the stock list layouts used by both
	 * adapters.
	 */
	private static final String[] TITLE = { "title" };
	private static final int[] TEXT = { android.R.id.text1 };

	ImageView ivImage;
	ImageButton btnPlay;
	ExpandableListView lvChannelsGroup;
	GridView lvChannelsList;
	TextView tvSong;
	View qualityChooser;
	ImageButton btnQuality;
	ImageButton btnFavorites;

	private View songMenu;
	private RadioHelper radioHelper;
	private RadioDatabaseHelper radioDatabase;
	private FavoritesDatabaseHelper favoritesDatabase;
	/**
	 * One list per displayed group, in the adapter's group order, so a child click indexes it
	 * directly with groupPosition and childPosition.
	 */
	private final List<List<RadioChannel>> groupChannels = new ArrayList<List<RadioChannel>>();
	/**
	 * Kept in the grid's row order; reloadFavorites replaces it and the adapter together.
	 */
	private List<FavoriteItem> favorites = new ArrayList<FavoriteItem>();

	/**
	 * The station of the last service event, or null before any event. It is cached so that
	 * showStation queries the database only when the id changes.
	 */
	private RadioChannel channel;
	private String songInfo;
	/**
	 * The play state as last reported by the service; it decides whether the play button pauses or
	 * starts playback.
	 */
	private boolean playing;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		songMenu = view.findViewById(R.id.llSongMenu);
		return view;
	}

	@Override
	protected void initialize(Bundle savedInstanceState) {
		setTitle(R.string.app_name);
		// The helper gets this fragment as the listener for the service's events.
		radioHelper = new RadioHelper(getActivity(), this);
		// Both databases stay open for the fragment's life and are closed in clearViews.
		radioDatabase = new RadioDatabaseHelper(getActivity());
		favoritesDatabase = new FavoritesDatabaseHelper(getActivity());
		lvChannelsGroup.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				RadioChannel item = groupChannels.get(groupPosition).get(childPosition);
				// Playback is requested from the service, and the screen changes only when the
				// service's events come back.
				RadioHelper.playChannel(getActivity(), item.id, getQuality(), item.title);
				return true;
			}
		});
		lvChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FavoriteItem item = favorites.get(position);
				RadioHelper.playChannel(getActivity(), item.channelId, getQuality(), item.title);
			}
		});
		// The lists are filled after the listeners and databases exist, because both reloads query
		// the databases.
		reloadChannels();
		reloadFavorites();
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// The service's EVENT_PLAYBACK_STATE answer restores the screen.
	}

	@Override
	protected void saveState(Bundle outState) {
	}

	@Override
	protected void clearViews() {
		radioDatabase.close();
		favoritesDatabase.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		radioHelper.register();
	}

	@Override
	public void onPause() {
		radioHelper.unregister();
		super.onPause();
	}

	private int getQuality() {
		// Defaults to 1, medium. 0 is low and 2 is high, matching RadioChannel.getStream.
		return preferences.getInt(PREF_QUALITY, 1);
	}

	private void toast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps the checked SQLException of the DAO getter so callers can use the DAO inline.
	 */
	private RuntimeExceptionDao<RadioChannel, Integer> channelDao() {
		try {
			return radioDatabase.getChannelDao();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private RuntimeExceptionDao<FavoriteItem, Integer> favoriteDao() {
		try {
			return favoritesDatabase.getFavoriteDao();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> row(String title) {
		// singletonMap gives a one-key row that the adapters read through the "title" key.
		return Collections.singletonMap("title", title);
	}

	/**
	 * Lists the groups of radio.db with their stations, only the chosen country's when one is
	 * chosen; groups left empty are left out.
	 */
	public void reloadChannels() {
		// 0 means all countries, which btnCountriesClick stores for its first item.
		int country = preferences.getInt(PREF_COUNTRY, 0);
		List<Map<String, String>> groupRows = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> channelRows = new ArrayList<List<Map<String, String>>>();
		// Rebuilt from scratch on each load so it never keeps groups from an earlier filter.
		groupChannels.clear();
		try {
			for (GroupItem group : radioDatabase.getGroupDao().queryForAll()) {
				Map<String, Object> match = new HashMap<String, Object>();
				match.put("groupId", group.id);
				// Without a country only groupId is matched, so every station of the group is
				// listed.
				if (country != 0)
					match.put("countryId", country);
				List<RadioChannel> channels = channelDao().queryForFieldValuesArgs(match);
				// Skipping empty groups before adding anything keeps groupRows, channelRows and
				// groupChannels the same length and order.
				if (channels.isEmpty())
					continue;
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (RadioChannel item : channels)
					rows.add(row(item.title));
				groupRows.add(row(group.title));
				channelRows.add(rows);
				groupChannels.add(channels);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		lvChannelsGroup.setAdapter(new SimpleExpandableListAdapter(getActivity(),
				groupRows, android.R.layout.simple_expandable_list_item_1, TITLE, TEXT,
				channelRows, android.R.layout.simple_list_item_1, TITLE, TEXT));
		// Every group is expanded so all listed stations show at once.
		for (int i = 0; i < groupRows.size(); i++)
			lvChannelsGroup.expandGroup(i);
	}

	private void reloadFavorites() {
		// favorites is replaced by the query result so that grid positions keep matching the list.
		favorites = favoriteDao().queryForAll();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (FavoriteItem item : favorites)
			rows.add(row(item.title));
		lvChannelsList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_1, TITLE, TEXT));
		// A toggle can change the current station's star, so the star is redrawn here as well.
		showFavoriteState();
	}

	private void showFavoriteState() {
		// Shows the filled star only when a station is known and its id is in the favourites
		// table.
		btnFavorites.setImageResource(channel != null && favoriteDao().idExists(channel.id) ? R.drawable.fav_on : R.drawable.fav_off);
	}

	// Shows the station, or its song once there is one, the logo and the play state.
	private void showStation(int channelId, String radioTitle) {
		// Only a new station id triggers the database read, logo load and star update; song and
		// play changes reuse the cached channel. An id missing from radio.db leaves channel null
		// and passes a null URL to the loader.
		if (channel == null || channel.id != channelId) {
			channel = channelDao().queryForId(channelId);
			ImageLoader.getInstance().displayImage(channel == null ? null : channel.logo, ivImage, MyApp.getInstance().displayImageOptions);
			showFavoriteState();
		}
		// Shows the station title until a song arrives. After onStationChanged, songInfo is null,
		// so the title shows.
		tvSong.setText(TextUtils.isEmpty(songInfo) ? radioTitle : songInfo);
		btnPlay.setImageResource(playing ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play_arrow);
	}

	@Override
	public void onPlaybackStarted(int channelId, String radioTitle) {
		playing = true;
		showStation(channelId, radioTitle);
	}

	@Override
	public void onSongInfoChanged(int channelId, String radioTitle, String songInfo) {
		this.songInfo = songInfo;
		showStation(channelId, radioTitle);
	}

	@Override
	public void onStationChanged(int channelId, String radioTitle, boolean playing) {
		this.playing = playing;
		// A new station clears the previous song so that the new title shows.
		songInfo = null;
		showStation(channelId, radioTitle);
	}

	@Override
	public void onBufferingChanged(long buffering) {
		// Replaces the text until the next station or song event redraws it; the buffering value
		// is formatted into the string resource.
		tvSong.setText(getString(R.string.buffering, buffering));
	}

	@Override
	public void onPlaybackStateChanged(boolean playback, int channelId, String radioTitle, String songInfo) {
		playing = playback;
		this.songInfo = songInfo;
		showStation(channelId, radioTitle);
	}

	@Override
	public void onPlaybackStopped(int channelId, String radioTitle) {
		playing = false;
		showStation(channelId, radioTitle);
	}

	/**
	 * Uses the last reported state, so a tap before any event sends a start.
	 */
	void btnPlayClick() {
		if (playing)
			RadioHelper.pauseRadio(getActivity());
		else
			RadioHelper.startRadio(getActivity());
	}

	void btnSongViewClick() {
		if (channel != null)
			new ChannelInfoPopup(tvSong, channel).show();
	}

	void btnQualityClick() {
		qualityChooser.setVisibility(qualityChooser.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	void btnFavoritesClick() {
		if (channel == null) {
			toast(getString(R.string.no_station));
			return;
		}
		// Toggles the favourite: an existing entry is deleted, and otherwise one is created from
		// the current station's id, title and logo.
		if (favoriteDao().idExists(channel.id)) {
			favoriteDao().deleteById(channel.id);
		} else {
			FavoriteItem item = new FavoriteItem();
			item.channelId = channel.id;
			item.title = channel.title;
			item.logo = channel.logo;
			favoriteDao().create(item);
		}
		// Rebuilds the grid and redraws the star after either change.
		reloadFavorites();
	}

	void btnNextStationClick() {
		RadioHelper.playNext(getActivity());
	}

	void btnPrevStationClick() {
		RadioHelper.playPrevious(getActivity());
	}

	void btnTimerClick() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.timer).setItems(R.array.timer_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Context context = getActivity();
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent stop = new Intent(context, RadioService.class).setAction(RadioService.ACTION_STOP);
				// The same intent each time, so a new time replaces the earlier alarm.
				PendingIntent pendingStop = PendingIntent.getService(context, 0, stop, 0);
				// Choice 0 cancels any pending stop. Any other choice schedules ACTION_STOP after
				// the chosen minutes and wakes the device. Example: choice 2 is 30 * 60000 =
				// 1,800,000 ms from now.
				if (which == 0) {
					alarmManager.cancel(pendingStop);
					toast(getString(R.string.timer_off));
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + TIMER_MINUTES[which] * 60000L, pendingStop);
					toast(getString(R.string.timer_set, TIMER_MINUTES[which]));
				}
			}
		}).show();
	}

	void btnCountriesClick() {
		final List<CountryItem> countries;
		try {
			countries = radioDatabase.getCountryDao().queryForAll();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// One extra slot holds "all countries" at index 0, so dialog item which maps to
		// countries.get(which - 1).
		String[] items = new String[countries.size() + 1];
		items[0] = getString(R.string.all_countries);
		for (int i = 0; i < countries.size(); i++)
			items[i + 1] = countries.get(i).title;
		new AlertDialog.Builder(getActivity()).setTitle(R.string.countries).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Example: with one country of id 7, item 1 stores 7 and item 0 stores 0, which
				// reloadChannels treats as no filter.
				preferences.edit().putInt(PREF_COUNTRY, which == 0 ? 0 : countries.get(which - 1).id).apply();
				reloadChannels();
			}
		}).show();
	}

	// The song actions work on the song the service last sent.
	private boolean hasSong() {
		// A null or empty song counts as none; the user gets a toast and the caller skips its
		// action.
		if (TextUtils.isEmpty(songInfo))
			toast(getString(R.string.no_song));
		return !TextUtils.isEmpty(songInfo);
	}

	void btnYoutubeClick() {
		if (hasSong())
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(songInfo))));
	}

	void btnCopySongClick() {
		if (hasSong()) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The song text serves as both the clip's label and its content.
			clipboard.setPrimaryClip(ClipData.newPlainText(songInfo, songInfo));
			toast(getString(R.string.song_copied));
		}
	}

	void btnSearchSongClick() {
		if (hasSong())
			startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, songInfo));
	}

	void btnSongMenuClick() {
		songMenu.setVisibility(songMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	void btnLowClick() {
		setQuality(0);
	}

	void btnMedClick() {
		setQuality(1);
	}

	void btnHiClick() {
		setQuality(2);
	}

	// Keeps the quality and restarts the playing station on that quality's stream.
	private void setQuality(int quality) {
		// Saved first so that getQuality and later plays use the new value.
		preferences.edit().putInt(PREF_QUALITY, quality).apply();
		qualityChooser.setVisibility(View.GONE);
		// While stopped only the preference changes, and the next play uses it. While playing, the
		// station restarts on the new stream.
		if (playing && channel != null)
			RadioHelper.playChannel(getActivity(), channel.id, quality, channel.title);
	}
}
