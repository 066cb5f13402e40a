/*
 * Lists one fixed playlist and drives playback through a bound AudioService and downloads through
 * a bound AudioCacheService. onCreate builds the playlist from resource arrays, or asks
 * Audio473618_PlaylistManager to load or expand it; the result returns through
 * PlaylistManagerReceiver, which replaces the playlist field and hands it to the service. onStart
 * binds both services and registers two local receivers, and onStop undoes each step, so the
 * service and broadcast state is only live between them. The playlist field may be the very
 * instance the service plays, sharing its order and current index. Track info goes through
 * showDialog(3), whose preparation starts a task that ends by showing dialog 2.
 */
package com.dev.app.majd.alkasim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio473618 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * -1 until onCreate reads it from ColorHelper; startShare uses it to name the theme in its
	 * fallback text.
	 */
	int defaultColor = -1;
	// Codes 1–3 serve both as sound-type request codes and as runtime-permission request codes.
	private static final int REQUEST_FILE_SAVE = 1;
	private static final int REQUEST_FILE_SAVE_TONE = 2;
	private static final int REQUEST_FILE_SAVE_ALARM = 3;
	/**
	 * Kept apart from codes 1–3 so onActivityResult can tell the write-settings screen from a
	 * sound-type request.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	// Context menu group ids: the group selects the action, the item id is the track position.
	private static final int CONTEXT_AUDIO_TRACKINFO = 6;
	private static final int CONTEXT_AUDIO_RINGTONE = 1;
	private static final int CONTEXT_AUDIO_NOTIFICATION = 2;
	private static final int CONTEXT_AUDIO_ALARM = 3;
	private static final int CONTEXT_AUDIO_SHARE = 4;
	private static final int CONTEXT_AUDIO_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_AUDIO_CACHE_TRACK = 12;
	private static final int CONTEXT_AUDIO_CANCEL_CACHE = 13;
	private static final int CONTEXT_AUDIO_RESET_PROGRESS = 18;
	private static final int CONTEXT_AUDIO_DELETE_FROM_CACHE = 19;
	/**
	 * Dialog 2 shows the gathered fields; dialog 3 is the waiting dialog whose preparation starts
	 * the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_TRACK_INFO = 3;
	/**
	 * Both keys store an enum constant's name, read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The same file name goes into every load, save and expand request and into the load intent
	 * attached to cache-and-play.
	 */
	private static final String EXPANDED_PLAYLIST_FILENAME = "Audio473618_playlist.json";
	/**
	 * Holds the shuffle and repeat modes; the list scroll position goes to getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.dev.app.majd.alkasim.AudioActivity";
	/**
	 * The cache service's record file; cacheConnection hands the screen-named file to
	 * mergeAndDelete after selecting this one.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	// Every path that builds this playlist uses this id, so isSamePlaylist can match them.
	private static final String PLAYLIST_ID = "Audio473618/playlist_903732_532887_473618";
	/**
	 * Static, so one checker serves every instance.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set when refresh progress is asked for before the menu item exists, so onCreateOptionsMenu
	 * can apply it later.
	 */
	private boolean progressWhenReady;
	// -1 means no pending request; code and track are set and cleared together.
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * Kept as is when applyToolbarTheme gets -1 and no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Bound is set in onServiceConnected, pending when bindService is called; onStart and onStop
	 * check both so the connection is bound once and unbound once.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Toggled on each blink tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	/**
	 * The last title text shown, kept across recreation.
	 */
	private String statusText;
	// -1 means the launching intent requested no track.
	private int autoPlayTrack = -1;
	private AudioCacheService cacheService;
	/**
	 * Unlike serviceBound, taken from bindService's return value.
	 */
	private boolean cacheBound;
	/**
	 * Restored after recreation; dialog 2's cancel and OK clear it.
	 */
	boolean mShowingTrackInfo;
	int mTrackInfoScrollY;
	/**
	 * These fields are saved with the instance state and bound to dialog 2's views in
	 * onPrepareDialog.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * The item whose info is being fetched; null when no request is open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Cancelled when the waiting dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	// The stream url whose status page last failed (codes -3 and -1); it is not fetched again.
	volatile String currentBadPlaylist;
	/**
	 * Inflated in onCreateDialog for dialog 2 and null until then.
	 */
	private View mTrackInfoView;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			// refreshPlaybackUi below needs this reference, and the null checks that follow cover
			// its absence.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service on this playlist starts the elapsed-time blink at once.
			if (null != audioService && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				titleBlinker.start();
			}
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps the list, shuffle order and current
					// index shared between screen and service.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Reset to -1 after playing, so refreshTrackList does not start the same track
				// again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
				}
			}
			// Icons follow the stored modes, not the service's playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The record file is selected before merging, so the merge lands in the file the task
			// below reads.
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.mergeAndDelete("Audio473618_cache.dat");
			// Only one sync task walks the playlist at a time.
			if (null != cacheSyncTask) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// Set before execute, because doInBackground reads the services and playlist through
			// it.
			cacheSyncTask.owner = Audio473618.this;
			cacheSyncTask.execute();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

	/**
	 * Flips the elapsed-time text between visible and invisible while the service is paused on
	 * this playlist.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick inverts visibility, so two ticks make one blink.
		@Override public void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	@Override public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the content view and toolbar, so findViewById works from here on.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio473618_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout itself.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton)findViewById(R.id.play);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		// One listener serves all six buttons; onClick dispatches on the view id, and any missing
		// button is skipped.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			View button = findViewById(id);
			if (null != button) button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once per instance.
		if (defaultColor == -1) {
			defaultColor = ColorHelper.getDefaultColor(this);
		}

		// Keys must match those written in onSaveInstanceState.
		if (null != savedInstanceState) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key name is kept as is; the value is the url held in currentBadPlaylist.
			currentBadPlaylist = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title before the service reconnects.
			if (null != statusText) setTrackTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A track to play may be passed in the extras; it is played once the service is connected.
		Intent intent = getIntent();
		// Extras are read only on a fresh start; after recreation the request has already been
		// handled.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A load or expansion already under way is not started again.
		if (!Audio473618_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether expansion is needed is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio473618_track_types, R.array.Audio473618_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A saved expanded playlist up to 24 × 3,600,000 = 86,400,000 ms old is accepted.
				long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
				if (mShowingTrackInfo || null != pendingTrackItem) {
					// Load it right away so the playlist is there when the track info dialog is restored.
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built here synchronously, with the same id as the
				// manager's, so isSamePlaylist still matches.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio473618_track_files, R.array.Audio473618_track_titles, R.array.Audio473618_track_descriptions, R.array.Audio473618_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		} else {
			// A busy manager's result arrives later through playlistReceiver.
			if (null == savedInstanceState) {
				// A recreated instance keeps the flags it restored from the bundle.
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio473618_track_types, R.array.Audio473618_track_files);
			}
			// Progress shows only for an expansion; a pending load does not show it.
			if (Audio473618_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// -1 tints the controls from the toolbar theme; onPostCreate repeats this through
		// onToolbarSwatchReady(-1, -1).
		applyToolbarTheme(-1);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected void onToolbarSwatchReady(int color, int accentColor) {
		// The controls' background changes only when a swatch colour is given; the tint still runs
		// either way.
		if (color != -1) {
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != musicControlLayout) musicControlLayout.setBackgroundColor(color);
		}
		applyToolbarTheme(accentColor);
	}

	// A color of -1 means the color is taken from the toolbar theme.
	private void applyToolbarTheme(int color) {
		// 0 when the attribute does not resolve; then primaryColor keeps its value unless a colour
		// is passed, and secondaryColor equals it.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (color != -1) {
			primaryColor = color;
		} else if (themeId != 0) {
			primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
		}
		secondaryColor = primaryColor;
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			ImageView imageView = (ImageView)findViewById(id);
			if (null != imageView) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
			ImageView imageView = (ImageView)findViewById(id);
			if (null != imageView) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			TextView textView = (TextView)findViewById(id);
			if (null != textView) textView.setTextColor(primaryColor);
		}
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio473618_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		// Only "material" can pass, and then only if a parent from activity_000_classes resolves.
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the first fully visible row under listIndex, using 0 when none is fully visible;
	 * refreshTrackList scrolls back to it.
	 */
	private void savePlaybackState() {
		if (null == layoutManager) return;
		int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = 0;
		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", firstVisiblePos).commit();
	}

	@Override protected void onPause() {
		super.onPause();
		// Runs on every pause, so the position is stored even if the activity is killed
		// afterwards.
		savePlaybackState();
	}

	@Override protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio473618_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that is still pending is unbound too, since bindService already registered the
		// connection.
		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// onStart registers a new receiver only when the field is null.
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != playlistReceiver) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling seekBar also ends progressUpdater at its next tick.
		trackTitleView = null;
		seekBar = null;
		// Collapses any refresh progress and clears the deferred request.
		hideRefreshAction();
	}

	@Override protected void onDestroy() {
		// An AsyncTask cancelled here does not deliver onPostExecute, so no callback reaches this
		// activity afterwards.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (null != titleBlinker) {
			titleBlinker.stop();
		}
		// Later callbacks see no service and take their idle paths.
		audioService = null;
		super.onDestroy();
	}

	private void savePlaylist() {
		Intent intent = new Intent(Audio473618_PlaylistManager.ACTION_SAVE, null, this, Audio473618_PlaylistManager.class);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_FILENAME, EXPANDED_PLAYLIST_FILENAME);
		// The manager saves the playlist of its static slot.
		Audio473618_PlaylistManager.setCurrentPlaylist(playlist);
		// The manager service reads the file name from the intent; the save runs apart from this
		// activity.
		startService(intent);
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingTrackItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", currentBadPlaylist);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll is read from the live view only while dialog 2 is showing; otherwise the key
		// is omitted and restores as 0.
		if (mShowingTrackInfo && null != mTrackInfoView) {
			View view = mTrackInfoView.findViewById(R.id.scrollview);
			if (null != view) {
				mTrackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only expandable playlists use the manager, so others skip this check.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio473618_PlaylistManager.readStatus(this);
			// EXPANDED starts a new expansion, SAVED loads the file if it is under a day old, and
			// any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}

	@Override protected void onStart() {
		super.onStart();
		// The pending flag stops a second bind before onServiceConnected arrives.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
			// Player type 0 is also sent with the play intents.
			intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered with LocalBroadcastManager, so only broadcasts from this process arrive.
		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (null == playlistReceiver) {
			// The manager's prefix is shared with the cache-and-play intent, so both sides use the
			// same action names.
			String prefix = Audio473618_PlaylistManager.getActionPrefix();
			IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(prefix + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// Looks up the seek bar again, since onStop cleared it.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// Without a seek bar in the layout, nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null == seekBar) return;
		// With no service, or a service on another playlist, the controls show the idle state.
		if (null == audioService || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter rva = recyclerView.getAdapter();
			if (null != rva) rva.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasCurrentTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when no title view is cached, no status is kept, or the
			// status is the no-track text, so an error message stays shown.
			if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			// -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
			int seekValue = audioService.getCurrentPosition();
			seekBar.setProgress(seekValue != -1 ? seekValue : 0);
			setCurrentTimeText(seekValue != -1 ? TimeFormat.format(seekValue) : "0:00");
			int seekLength = audioService.getDuration();
			setTotalTimeText(seekLength != -1 ? TimeFormat.format(seekLength) : "0:00");
			if (audioService.isPlaying()) {
				// Starts progressUpdater's one-second loop, which reposts itself while playing.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// The listener is installed again on each refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic setProgress calls arrive with fromUser false and are ignored.
				if (fromUser && null != audioService) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override protected Dialog onCreateDialog(int id) {
		// Each dialog is built once and reused until removeDialog drops it.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Both the button and cancel clear mShowingTrackInfo, so the dialog is not restored
			// after recreation.
			mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(mTrackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						mShowingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						mShowingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_WAIT_TRACK_INFO:
			ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			// Cancelling while waiting stops the task and forgets the dialog, so the next request
			// starts fresh.
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_TRACK_INFO);
					}
				}
			});
			return waitDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog, so each showDialog(3) starts a fresh lookup.
	 */
	@Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && null != mTrackInfoView) {
				TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					// An empty or missing title shows the no-title text.
					textView.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, mTrackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, mTrackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, mTrackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, mTrackInfoShoutcast);
				// The saved scroll is restored only when the description section is visible.
				if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, mTrackInfoDescription)) {
					final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// Posted so it happens after the dialog lays out.
						scrollView.post(new Runnable() {
							@Override public void run() {
								scrollView.scrollTo(0, mTrackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (dialogId == DIALOG_WAIT_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (null == item) {
				// Posted so it runs after dialog 3 is shown, and then removes it.
				handler.post(new Audio473618_TrackInfoError(this));
			} else if (item.type.isLiveStream()) {
				// A url whose status page last failed is not fetched again; empty metadata is
				// shown right away.
				if (isDifferentFromBadPlaylist(item.uri)) {
					StreamInfoTask task = new StreamInfoTask(new Audio473618_StreamInfoCallback(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					// subscribe posts the dialog change, so it too runs after this preparation.
					subscribe(item, StreamMetadata.empty());
				}
			} else {
				InfoCallback callback = new Audio473618_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String path = item.uri;
						String folder = (null != playlist) ? playlist.folder : null;
						// For example folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder leaves the uri as is.
						if (null != folder && !"".equals(folder)) path = folder + "/" + path;
						AssetFileDescriptor fd = getAssets().openFd(path);
						task.execute(fd);
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						handler.post(new Audio473618_TrackInfoFallback(this, item));
					}
				} else {
					// Non-asset tracks are read from their uri by FileInfoTask.
					FileInfoTask task = new FileInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/**
	 * Shows a section of the track info dialog with its heading and divider, or hides all three
	 * when the text is empty. Returns whether it is shown.
	 */
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		boolean show = null != text && text.length() > 0;
		int visibility = show ? View.VISIBLE : View.GONE;
		View headingView = mTrackInfoView.findViewById(headingId);
		if (null != headingView) headingView.setVisibility(visibility);
		View lineView = mTrackInfoView.findViewById(lineId);
		if (null != lineView) lineView.setVisibility(visibility);
		TextView textView = (TextView)mTrackInfoView.findViewById(textId);
		if (null != textView) {
			if (show) textView.setText(text);
			textView.setVisibility(visibility);
		}
		// False also when the text view is missing, even if there is text.
		return show && null != textView;
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_NAME, 0);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// With nothing stored, SEQUENTIAL is used; repeat mode likewise defaults to OFF.
		return Playlist.ShuffleMode.valueOf(getAppPreferences().getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			// Only SHUFFLE reorders; going back to SEQUENTIAL just changes the mode field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
			// A service list that shares this instance, or already has its order, is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		// The icon, preference and optional toast follow in every case, even without a playlist or
		// service.
		updateShuffleIcon(mode);
		getAppPreferences().edit().putString(PREF_PLAYLIST_MODE, mode.name()).commit();
		if (null != msg && msg.length() > 0) showToast(msg);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service gets the mode through its setter, the local playlist through its field.
		if (null != audioService) audioService.setRepeatMode(mode);
		if (null != playlist) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		getAppPreferences().edit().putString(PREF_REPEAT_MODE, mode.name()).commit();
		if (null != msg && msg.length() > 0) showToast(msg);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != btn) {
			btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			// Shuffle on uses the primary colour, off the secondary.
			btn.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != view) {
			// ONE_TRACK has its own drawable; OFF is told apart from ALL_TRACKS only by the
			// secondary colour.
			view.setImageDrawable(getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK
					? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(mode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshTrackList() {
		if (null == recyclerView) return;
		if (null == recyclerView.getAdapter()) {
			// This activity is passed as both item-click and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473618));
		} else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
		// Restores the row saved by savePlaybackState, or the top when none was saved.
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
		if (null != playlist && null != audioService && autoPlayTrack >= 0) {
			// A track that is playing, or paused on this playlist, is not restarted.
			boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
			// For example, a service paused on another playlist switches to this one, while one
			// paused on this playlist or playing anything is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
	}

	private void setTrackTitleText(String text) {
		// statusText is kept even without the view, so it is saved with the instance state.
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) totalTimeView.setText(text);
	}

	private boolean isPlayingPlaylist() {
		return null != audioService && null != playlist
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrackAt(int offset) {
		// The selection moves even when no service is bound, so the list can show it.
		if (null != playlist) playlist.setCurrentIndex(offset);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Without an adapter or a service nothing else happens.
		AudioItem item = (null != adapter) ? (AudioItem)adapter.getItem(offset) : null;
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", offset);
			// startService keeps playback going after the activity unbinds.
			startService(intent);
			// Clearing the cached view lets refreshPlaybackUi's title check take the new
			// now-playing text.
			trackTitleView = null;
			// An unbound service is bound with the same intent; onServiceConnected then refreshes
			// the controls.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		if (null != shareItem) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		// The refresh item exists only for expandable playlists; a progress request that came
		// before the menu existed is applied now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) updateRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base helper calls the framework's onCreateOptionsMenu and then returns true, so the
		// menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
			// The grant is checked again with canWriteSettings rather than read from resultCode.
			if (canWriteSettings() && pendingRequestCode != -1 && pendingRequestTrack != -1) {
				setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
			} else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 is not a track position, so such items go to the base class.
		if (index == -1) return super.onContextItemSelected(item);
		AudioItem audioItem = (null != playlist) ? playlist.getItem(index) : null;
		switch (item.getGroupId()) {
		case CONTEXT_AUDIO_TRACKINFO:
			if (null != audioItem) {
				pendingTrackItem = audioItem;
				// Dialog 3's preparation starts the lookup for this item.
				showDialog(DIALOG_WAIT_TRACK_INFO);
			}
			break;
		case CONTEXT_AUDIO_RINGTONE:
			setSoundOrAskPermission(REQUEST_FILE_SAVE, index);
			break;
		case CONTEXT_AUDIO_NOTIFICATION:
			setSoundOrAskPermission(REQUEST_FILE_SAVE_TONE, index);
			break;
		case CONTEXT_AUDIO_ALARM:
			setSoundOrAskPermission(REQUEST_FILE_SAVE_ALARM, index);
			break;
		case CONTEXT_AUDIO_SHARE:
			if (null == playlist) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (null == audioItem) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				startShare(buildListeningText(audioItem));
			}
			break;
		case CONTEXT_AUDIO_CACHE_AND_PLAY:
			// audioItem is non-null only when playlist is, so playlist.id below is reachable.
			if (null != audioItem && null != cacheService) {
				// Distinct request codes keep each PendingIntent separate.
				Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473618_PlaylistManager.getActionPrefix());
				if (null != audioItem.title && !audioItem.title.isEmpty()) {
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", audioItem.title);
				}
				// The cache service gets a PendingIntent that plays the track, carrying another
				// that reloads the expanded playlist file.
				Intent loadIntent = Audio473618_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_FILENAME);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent result = PendingIntent.getService(this, IdGenerator.next(), playIntent, 0);
				cacheService.download(audioItem.uri, false, true, result);
			}
			break;
		case CONTEXT_AUDIO_CACHE_TRACK:
			if (null != audioItem && null != cacheService) {
				cacheService.downloadFile(audioItem.uri);
			}
			break;
		case CONTEXT_AUDIO_CANCEL_CACHE:
			if (null != audioItem && null != cacheService) {
				cacheService.cancelDownload(audioItem.uri);
			}
			break;
		case CONTEXT_AUDIO_RESET_PROGRESS:
			if (null != audioService && null != playlist) {
				// The current track is also sought to 0; any other track only loses its stored
				// position, which needs the cache service.
				boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
				if (current) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
				}
				if (null != cacheService) {
					cacheService.setProgress2(playlist.getItemUri(index), 0);
				}
				// The list is redrawn only when a position was actually reset.
				if (current || null != cacheService) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
			break;
		case CONTEXT_AUDIO_DELETE_FROM_CACHE:
			if (null != audioItem && null != cacheService) {
				cacheService.delete(audioItem.uri);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio items are checked from the stored modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = (null != item) ? item.getSubMenu() : null;
		if (null != subMenu) {
			item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (null != item) item.setChecked(true);
		}
		item = menu.findItem(R.id.repeat_mode);
		subMenu = (null != item) ? item.getSubMenu() : null;
		if (null != subMenu) {
			int itemId;
			switch (getRepeatMode()) {
			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;
			default:
				itemId = R.id.repeat_mode_off;
				break;
			}
			item = subMenu.findItem(itemId);
			if (null != item) item.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// -1, or any index outside the list, counts as no current track.
			if (null != playlist && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.share:
			// The service's now-playing text and shareable url come first, then the
			// playlist's current item.
			String message = "";
			// The service's track is preferred; the playlist's current item is used only when the
			// service has none.
			if (null != audioService && audioService.hasCurrentTrack()) {
				String status = audioService.getNowPlayingText();
				if (null != status && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, status);
				}
				AudioItem current = audioService.getCurrentItem();
				if (null != current && current.hasShareableUri()) {
					if (message.length() > 0) message += " ";
					message += current.uri;
				}
			} else if (null != playlist && playlist.getCurrentIndex() != -1) {
				message = buildListeningText(playlist.getCurrentItem());
			}
			startShare(message);
			return true;
		case R.id.refresh:
			// The scroll is saved first, since the list is replaced when expansion finishes.
			savePlaybackState();
			expandPlaylist();
			return true;
		case R.id.stop:
			if (null != audioService) {
				// The service gets a stop action; the playlist and its index are left as they are.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			return true;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			return true;
		case R.id.repeat_mode_off:
			// Without a playlist, the repeat items fall to the base class and the mode stays
			// unchanged.
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startShare(String message) {
		// An empty message becomes the listening text with the theme name from defaultColor.
		if (null == message || message.length() == 0) {
			message = getString(R.string.listening_to, ColorHelper.getThemeName(this, defaultColor));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
	}

	private void stopTitleBlink() {
		// The time view is left visible whether the blink had hidden it or not.
		if (null != currentTimeView) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onClick(View view) {
		if (null == view) return;
		switch (view.getId()) {
		case R.id.play:
			if (null != audioService) {
				// Each press hands this playlist to the service, starting at its current index, or
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
			break;
		case R.id.pause:
			if (null != audioService) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
		case R.id.next:
			boolean next = view.getId() == R.id.next;
			// The service moves when it holds this playlist; otherwise only the local selection.
			if (isPlayingPlaylist()) {
				String action = next ? audioService.getNextAction() : audioService.getPreviousAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else if (null != playlist) {
				if (next) playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				else playlist.moveToPrevious();
				// A local move only redraws the list; nothing is played.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Each tap flips between the two modes and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this screen's playlist is playing; exactly one of the two is visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (null != playButton) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (null != pauseButton) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hands newPlaylist to the service when the service has no playlist or holds a version of this
	 * one, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (null == audioService || null == newPlaylist) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (null != servicePlaylist) {
			Playlist.ensureInitialized();
			// When the service already plays this screen's instance, the index is shared and only
			// the state copy below applies.
			if (!servicePlaylist.isSameInstance(playlist)) {
				// A different playlist in the service is left untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's index may no longer point at the item it plays; then the item is
				// looked up in the new list, first as an item and then by its uri.
				if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					currentIndex = -1;
					if (null != item) {
						currentIndex = newPlaylist.indexOfItem(item);
						if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(item.uri);
					}
				}
				// Not found leaves -1, and the new list keeps its own index.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list reports the same playback state the service has.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The controls never mirror another playlist.
			if (!isPlayingPlaylist()) return;
			if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
				// Each state sets the buttons, seek bar, title and blink to match the service.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (null != seekBar) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (null == seekBar) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (null != seekBar) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
						// A stopped service leaves an empty title, unless the no-track text is
						// already showing.
						setTrackTitleText("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					titleBlinker.start();
					break;
				}
				// Rows are redrawn after any state change so their states match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			} else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int progress = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
				if (null == title || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitleText(title);
			} else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
				// A null message leaves the title as it is.
				if (null != errorMessage) setTrackTitleText(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Audio473618_PlaylistManager.getActionPrefix();
			boolean loaded = (prefix + "broadcast.PLAYLIST_LOADED").equals(action);
			if (loaded || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The new playlist goes to the service only if the service has none or uses this one.
				boolean sync = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist newPlaylist = Audio473618_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					// The saved mode settings survive the load.
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back, now with the stored modes.
					if (loaded) {
						savePlaylist();
					}
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					if (loaded) {
						// Only a load refreshes the controls and blink.
						refreshPlaybackUi();
						if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							titleBlinker.start();
						}
					}
				}
				// An expansion ends the refresh progress that expandPlaylist started.
				if (!loaded) {
					hideRefreshAction();
				}
			} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// Not there (or too old): build it now.
				expandPlaylist();
			} else if ((prefix + "broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(Audio473618_PlaylistManager.EXTRA_STATUS);
				// Only ERROR_EXPANDING stops the progress; other errors leave it running.
				if (null != status && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshAction();
				}
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(Audio473618_PlaylistManager.ACTION_LOAD, null, this, Audio473618_PlaylistManager.class);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_FILENAME, EXPANDED_PLAYLIST_FILENAME);
		// The age limit is in milliseconds; the reply comes back through playlistReceiver.
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(Audio473618_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio473618_PlaylistManager.class);
		// The manager takes the id, modes and owner from the playlist in its static slot and the
		// tracks from the resource arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio473618_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio473618_track_files);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio473618_track_titles);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio473618_track_descriptions);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio473618_track_types);
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_FILENAME, EXPANDED_PLAYLIST_FILENAME);
		// The expanded list is written to the same file that loadPlaylist reads.
		intent.putExtra(Audio473618_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// PLAYLIST_EXPANDED or ERROR_EXPANDING ends the refresh progress.
		updateRefreshAction();
	}

	private void updateRefreshAction() {
		// Without the menu item yet, onCreateOptionsMenu applies it later.
		progressWhenReady = (null == refreshMenuItem);
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void setSoundOrAskPermission(int requestCode, int index) {
		// Write-settings access first; storage permission is checked in setSoundWithPermission.
		if (canWriteSettings()) {
			setSoundWithPermission(requestCode, index);
		} else {
			requestWriteSettingsPermission(requestCode, index);
		}
	}

	private void setSoundWithPermission(int requestCode, int id) {
		// Stored first, so the rationale dialog and the permission result can finish the request.
		pendingRequestCode = requestCode;
		pendingRequestTrack = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setAsSound(id, getSoundType(requestCode));
			// Done at once, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The stored code comes back in onRequestPermissionsResult and picks the
						// sound type there.
						ActivityCompat.requestPermissions(Audio473618.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
					} else {
						clearPendingRequest();
					}
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	/**
	 * 2 gives notification, 3 gives alarm, and any other code, 1 included, gives ringtone.
	 */
	private static int getSoundType(int requestCode) {
		switch (requestCode) {
		case REQUEST_FILE_SAVE_TONE:
			return RingtoneManager.TYPE_NOTIFICATION;
		case REQUEST_FILE_SAVE_ALARM:
			return RingtoneManager.TYPE_ALARM;
		default:
			return RingtoneManager.TYPE_RINGTONE;
		}
	}

	private void clearPendingRequest() {
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_FILE_SAVE:
		case REQUEST_FILE_SAVE_TONE:
		case REQUEST_FILE_SAVE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The track comes from the stored request, since the result carries only the code.
				setAsSound(pendingRequestTrack, getSoundType(requestCode));
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared in every case, including codes that are not this screen's.
		clearPendingRequest();
	}

	private void requestWriteSettingsPermission(int requestCode, int id) {
		// Kept until onActivityResult, when the user returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingRequestTrack = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
					startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
				} else {
					clearPendingRequest();
				}
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android M writing settings needs no runtime grant.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		TelephonyManager api = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return api == null || api.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
		// One listener serves both buttons and tells them apart by which; back-cancel clears the
		// request as well.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPendingRequest();
					}
				})
				.create().show();
	}

	@Override public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
	}

	@Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group picks the action and the item id carries the position, matching
		// onContextItemSelected.
		if (null == playlist || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_AUDIO_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (hasPhoneService()) {
			// The ringtone entry appears only on devices with a phone.
			menu.add(CONTEXT_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(CONTEXT_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(CONTEXT_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(CONTEXT_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
		// Each cache entry is added only where its handler acts.
		if (null != item && null != cacheService && item.isDownloadable() && !item.type.isLiveStream()) {
			CacheItem.CacheState cacheState = cacheService.getItem(item.uri).state;
			// Only one set appears: cancel while queued or downloading, delete when cached,
			// otherwise the two download entries.
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CONTEXT_AUDIO_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheService.isCached(item.uri)) {
				menu.add(CONTEXT_AUDIO_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
			} else {
				menu.add(CONTEXT_AUDIO_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_AUDIO_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Reset is offered for the track this playlist is playing, or for any downloaded track.
		if (null != item && !item.type.isLiveStream() && null != audioService
				&& ((isPlayingPlaylist() && playlist.isCurrentIndex(position))
					|| (null != cacheService && cacheService.isDownloaded(item.uri)))) {
			menu.add(CONTEXT_AUDIO_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_position);
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three types from getSoundType reach here.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setAsSound(int position, int type) {
		// Checks run in order: storage, playlist, item, live stream, then ringtone without a
		// phone; each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
			// The folder lets SetRingtoneService find asset tracks stored under it.
			intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * "Song (Ann, LP, 1999)" from the title and whichever of artist, album and year are known,
	 * then the uri if it can be shared; the uri alone without a title.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (null != item) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				StringBuilder details = new StringBuilder();
				for (String detail : new String[] { item.artist, item.album, item.year }) {
					if (detail != null && detail.length() > 0) {
						if (details.length() > 0) details.append(", ");
						details.append(detail);
					}
				}
				if (details.length() > 0) title += " (" + details + ")";
				text = item.hasShareableUri() ? title + " " + item.uri : title;
			} else if (item.uri != null) {
				text = item.uri;
			}
		}
		// An empty text returns "", so startShare falls back to the theme-name message.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the one showing.
		if (null == toast) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}

	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			// The loop ends once onStop clears seekBar or the service is gone.
			if (null == audioService || null == seekBar) return;
			int seekValue = audioService.getCurrentPosition();
			// The seek bar clamps a -1 position to 0, and the text shows 0:00.
			seekBar.setProgress(seekValue);
			setCurrentTimeText(seekValue != -1 ? TimeFormat.format(seekValue) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	private boolean isCachedFileAvailable(String fileName) {
		// Requires the cache service, a non-empty name and an existing file at its cache path.
		return null != cacheService && null != fileName && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	private boolean isDifferentFromBadPlaylist(String uri) {
		// A null uri counts as bad, so no status fetch is started for it.
		return null != uri && !uri.equals(currentBadPlaylist);
	}

	// Shows the stream metadata of a live stream in the track info dialog.
	void subscribe(final AudioItem item, final StreamMetadata meta) {
		// Clearing the task first means a later cancel of dialog 3 finds nothing to stop.
		stopPlayback();
		handler.post(new Runnable() {
			@Override public void run() {
				removeDialog(DIALOG_WAIT_TRACK_INFO);
				// Null and the shared empty instance both mean no stream data.
				if (meta == null || meta == StreamMetadata.empty()) {
					mTrackInfoTitle = item.title;
					mTrackInfoShoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");
					mTrackInfoTitle = item.title;
					// For example, item "Radio" with song "X" gives "Radio", a blank line, then
					// "X".
					if (meta.getSongTitle().length() > 0) {
						mTrackInfoTitle += lineSeparator + lineSeparator + meta.getSongTitle();
					}
					// A non-zero status reads as online, 0 as offline.
					mTrackInfoShoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ lineSeparator + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
						+ lineSeparator + getString(R.string.metadata_peak_listeners, meta.peakListeners)
						+ lineSeparator + getString(R.string.metadata_max_listeners, meta.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, meta.bitrate);
				}
				mTrackInfoArtist = "";
				mTrackInfoAlbum = "";
				mTrackInfoYear = "";
				mTrackInfoDescription = item.description;
				// Resets the scroll so the new dialog opens at the top.
				prepareTrackInfoDisplay();
				mShowingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	// Ends the track-info request; playback is not touched.
	void stopPlayback() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void formatTrackInfo() {
		// The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
	}

	void prepareTrackInfoDisplay() {
		// onPrepareDialog scrolls to this value after layout.
		mTrackInfoScrollY = 0;
	}

	/**
	 * Reconciles the cache records of the playlist's tracks with the files on disk and with the
	 * service's playback state, off the main thread; the list is redrawn when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute.
		 */
		Audio473618 owner;

		@Override protected Boolean doInBackground(Void... nothing) {
			boolean updated = false;
			// The fields are read once, off the main thread.
			AudioCacheService cache = owner.cacheService;
			Playlist list = owner.playlist;
			AudioService player = owner.audioService;
			if (null == list || null == cache) return false;
			// With the cache unavailable, every downloaded record counts as missing its file.
			boolean available = NetworkState.isCacheAvailable();
			boolean canDownload = NetworkState.isNetworkAvailable();
			boolean nowPlaying = null != player && list.isSamePlaylist(player.getPlaylist());
			// An empty item stands in when not playing, so the comparison below finds no match.
			AudioItem nowPlayingItem = nowPlaying ? player.getCurrentItem() : AudioItem.empty();
			for (int i = 0; i < list.size() && !isCancelled(); ++i) {
				AudioItem pItem = list.getItem(i);
				if (null == pItem) continue;
				String uri = pItem.uri;
				boolean isNowPlayingItem = nowPlaying && pItem.isSameTrack(nowPlayingItem);
				if (cache.isDownloaded(uri)) {
					CacheItem item = cache.getItem(uri);
					boolean present = available && owner.isCachedFileAvailable(item.fileName);
					// A record marked downloaded without its file is marked not downloaded.
					if (item.downloaded && !present) {
						cache.setDownloaded(uri, false);
						updated = true;
					} else if (!item.downloaded && item.state == CacheItem.CacheState.DOWNLOADED) {
						if (present) cache.setDownloaded(uri, true);
						else cache.setStatus(uri, CacheItem.CacheState.NONE);
						updated = true;
					}
					// Queued downloads start again once the network is up.
					if (canDownload && item.state == CacheItem.CacheState.QUEUED) {
						if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
							cache.downloadFile(uri);
						}
					} else if (null != player && !isNowPlayingItem
							&& (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING)) {
						cache.setStatus(uri, CacheItem.CacheState.STOPPED);
						updated = true;
					}
				}
				// The current track's record follows the service even when not downloaded; a
				// stopped service leaves the record as it is.
				if (isNowPlayingItem) {
					if (player.isPlaying()) {
						cache.setStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						updated = true;
					} else if (player.isPaused()) {
						cache.setStatus(uri, CacheItem.CacheState.PAUSED);
						updated = true;
					}
				}
			}
			return updated;
		}

		@Override protected void onPostExecute(Boolean updated) {
			// Redraws only when not cancelled, something changed and the list still exists.
			if (!isCancelled() && updated && null != owner.recyclerView) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			}
		}
	}
}
