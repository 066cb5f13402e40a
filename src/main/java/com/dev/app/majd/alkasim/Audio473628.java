/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and keeps per-track
 * download state through a bound AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that, so service fields and receivers
 * are only live between those two calls. The playlist is either built at once from resource arrays
 * or loaded and expanded by Audio473628_PlaylistManager. In that second case the finished playlist
 * arrives through PlaylistManagerReceiver, which swaps it in and hands it to the audio service.
 * Playback commands go out as startService intents, and the service's broadcasts update the seek
 * bar, title and buttons. Context menu actions cover track info dialogs, ringtone, notification
 * and alarm sounds, sharing, and cache downloads.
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
import android.content.res.Resources;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One screen acts as click listener for the control buttons and as the adapter's row click and row
 * context-menu callback. Playback is commanded by sending action intents to AudioService, while
 * its fields and getters are read directly only after the connection callback has set
 * audioService.
 */
public class Audio473628 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * A value of -1 means the default color has not been resolved yet; onCreate fills it in from
	 * ColorHelper, and the share fallback text uses it to get a theme name.
	 */
	int defaultColor = -1;
	/**
	 * These three codes serve both as the pending sound request stored in pendingRequestCode and
	 * as the permission request code, and setSoundWithPermission and onRequestPermissionsResult
	 * map each one to a RingtoneManager type.
	 */
	private static final int REQUEST_FILE_SAVE = 1;
	private static final int REQUEST_FILE_SAVE_TONE = 2;
	private static final int REQUEST_FILE_SAVE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume or
	 * drop the pending sound request.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Group ids for row context-menu entries. onContextItemSelected switches on the group id while
	 * the item id carries the row position, so each action needs its own distinct value.
	 */
	private static final int CONTEXT_AUDIO_TRACKINFO = 6;
	private static final int CONTEXT_AUDIO_RINGTONE = 1;
	private static final int CONTEXT_AUDIO_NOTIFICATION = 2;
	private static final int CONTEXT_AUDIO_ALARM = 3;
	private static final int CONTEXT_AUDIO_SHARE = 4;
	private static final int CONTEXT_AUDIO_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_AUDIO_CACHE_TRACK = 12;
	private static final int CONTEXT_AUDIO_CANCEL_CACHE = 13;
	private static final int CONTEXT_AUDIO_PLAY_FROM_CACHE = 14;
	private static final int CONTEXT_AUDIO_PLAY_TRACK = 15;
	private static final int CONTEXT_AUDIO_PAUSE = 16;
	private static final int CONTEXT_AUDIO_STOP = 17;
	private static final int CONTEXT_AUDIO_RESET_PROGRESS = 18;
	private static final int CONTEXT_AUDIO_DELETE_FROM_CACHE = 19;
	private static final String AUDIO_EVENT = "Audio";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name given to the playlist manager for every save, load and expand, so all three read
	 * and write the same stored playlist.
	 */
	private static final String EXPANDED_PLAYLIST_FILENAME = "Audio473628_playlist.json";
	/**
	 * Named preference file that holds the shuffle and repeat mode names; list position and player
	 * state go to the activity-private preferences from getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.dev.app.majd.alkasim.AudioActivity";
	/**
	 * Cache bookkeeping file selected on the cache service when it connects; entries from
	 * "Audio473628_cache.dat" are merged into it at the same time.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Id given to both the playlist built in onCreate and the one built in expandPlaylist, so both
	 * carry the same id.
	 */
	private static final String PLAYLIST_ID = "Audio473628/playlist_903732_532887_473628";
	/**
	 * A single static checker shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and is saved in instance state.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set when the refresh progress had to be shown before the refresh menu item existed;
	 * onCreateOptionsMenu checks it and expands the action view at that point.
	 */
	private boolean progressWhenReady;
	/**
	 * -1 means no sound request is waiting. Together with pendingRequestTrack it carries the
	 * requested action and row position across the permission dialogs and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private Playlist playlist;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true only in the connection callback, while serviceBindPending is set
	 * as soon as bindService is called. onStart checks both to avoid binding twice, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Feature switches for the row context menu. Each gates both adding the entry in
	 * onCreateItemContextMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * When true, the first track is played once the service connects or the track list is
	 * refreshed; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time view between shown
	 * and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables that remove or show
	 * dialogs run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * True when the track list must be expanded by the playlist manager service instead of being
	 * built from the resource arrays. The value survives recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Copy of the text last put in the title view. It is kept even while the view is missing, so
	 * instance state and the comparisons with the no_track string always see the latest text.
	 */
	private String statusText;
	/**
	 * Track index passed in the launching intent, or -1 for none. The service connection callback
	 * or refreshTrackList consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheApi cacheBindTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * State of the track info dialog. All of it is written in onSaveInstanceState and read back in
	 * onCreate, so an open dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context menu choice until
	 * showTrackInfo or a failure clears it, and onPrepareDialog(3) treats null as a cancelled
	 * request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info worker, kept so the wait dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * A uri compared in isDifferentFromLastHtml: a live stream whose uri equals it is shown with
	 * empty metadata and no fetch. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Connection callbacks for AudioService. On connect they reconcile the activity's playlist
	 * with the one the service holds and then run any autoplay that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is read out of the binder's reference. Every later direct call
			// on audioService depends on this assignment.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed first, because until now refreshPlaybackUi ran with no
			// service and showed the empty state.
			refreshPlaybackUi();
			// If the service is paused on this playlist, blinking starts at once, just as a Paused
			// broadcast would start it.
			if (null != audioService && isPlayingPlaylist() && audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused)
			{
				if (null != titleBlinker)
				{
					titleBlinker.start();
				}
			}
			if (null != playlist && null != audioService)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && servicePlaylist.size() != 0)
				{
					// Playback has started in the background. Use the
					// service's playlist if it is the same one.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's own instance means the list rows and the service
						// share one current index and one playback state from here on.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist yet, so it takes this one. startIndex 0 and
					// setAutoPlay(false) match every other hand-over.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent wins over the generic autoplay flag, and both
				// are cleared so a reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored preferences, which the service connection
			// does not change.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared. The audioService reference itself stays until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection callbacks for the cache service. On connect they pick the bookkeeping file and
	 * start a background pass that brings every row's cache state in line.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// setCurrentFile runs before mergeAndDelete, so entries from the other file are merged
			// into CACHE_FILE.
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.mergeAndDelete("Audio473628_cache.dat");

			// The sync pass brings the cache states of the rows in line once the service is there.
			if (null != cacheSyncTask)
			{
				// Any earlier pass is cancelled first, so only one sync task is writing cache
				// states at a time.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reads the playlist and the
			// services through it.
			cacheSyncTask.owner = Audio473628.this;
			cacheSyncTask.execute();
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			// cacheService is not cleared here; isCachedFileAvailable and the context menu keep
			// testing it for null.
			cacheBound = false;
			cacheBindTask = null;
		}
	};

	/**
	 * Each tick of the timer flips the visibility of the current-time text, not the title. A
	 * Paused state starts it, stopTitleBlink stops it and makes the view visible again, and
	 * onDestroy stops it.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Wires the controls and the list, restores dialog and refresh state from a saved bundle,
	 * reads autoplay extras on first launch only, and then either starts a playlist load or builds
	 * the playlist from resources.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio473628_activity_title);

		// Set up the callbacks for the playback button and text view
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. With NO_ID as the inflated id the new
		// view keeps its own id, which is what onToolbarSwatchReady later looks up by
		// R.id.music_controls.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE); // Hide it and rearrange the layout
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons are only wired here.
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) playButton.setOnClickListener(this);
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (null != button) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (null != button) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != button) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != button) button.setOnClickListener(this);

		//Find the recyclerView in the layout
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows never change the list's own size, so the RecyclerView can skip measuring itself
		// again when the adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo = false;
		if (defaultColor == -1)
		{
			defaultColor = ColorHelper.getDefaultColor(this);
		}

		// Restores the track info, status and refresh flags written by onSaveInstanceState; the
		// keys must match exactly.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the wait dialog was open during recreation, and the
			// playlist load below then uses a max age of 0.
			if (null != pendingTrackItem) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service connection can supply a
			// newer one.
			if (null != statusText) setTrackTitleText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A specific track to play may be passed in the extras. It will be
		// played when the audio service is connected.
		Intent intent = getIntent();
		// Extras are only read on a fresh start. After recreation autoPlayTrack stays -1, so
		// rotating the screen does not restart a track.
		if (null != intent && null == savedInstanceState)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load the playlist.
		if (!Audio473628_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio473628_track_types, R.array.Audio473628_track_files);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// 24 hours is 24 × 3,600,000 = 86,400,000 ms, passed to the manager as the maximum
				// age of the stored playlist it may accept.
				long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo)
				{
					// Load it right away so the playlist is available
					// when the track info dialog is restored.
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// The non-expandable path builds the playlist at once from the four resource
				// arrays, with the stored shuffle and repeat modes, and shows it without waiting
				// for any broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio473628_track_files, R.array.Audio473628_track_titles, R.array.Audio473628_track_descriptions, R.array.Audio473628_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			// During a running load, a fresh start computes the expandable flag itself, while
			// after recreation the value restored from the bundle is kept.
			if (null == savedInstanceState)
			{
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio473628_track_types, R.array.Audio473628_track_files);
			}

			// If expansion is under way, the refresh progress is shown, or left for
			// onCreateOptionsMenu to show once the menu exists.
			if (Audio473628_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine current display orientation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The rotation is recorded only when a default display is returned.
		if (display != null) displayRotation = display.getRotation();

		// With -1 the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// real accent color.
		applyToolbarTheme(-1);
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A color of -1 means no swatch color is available. In that case the controls' background
	 * stays as it is and only the accent, possibly -1 as well, is passed on.
	 */
	@Override protected void onToolbarSwatchReady(int color, int accentColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != musicControlLayout) musicControlLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(accentColor);
	}

	// A color of -1 means the color is taken from the toolbar theme.
	private void applyToolbarTheme(int color)
	{
		// primaryColor keeps its previous value when the theme attribute does not resolve (id 0)
		// and no color is given.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else
		{
			primaryColor = color;
		}
		// The secondary color starts equal to the primary and is replaced by the theme's secondary
		// color when the theme resolves. Secondary tints the shuffle and repeat indicators in
		// their off state.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (null != imageView) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (null != imageView) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (null != imageView) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (null != imageView) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != imageView) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (null != textView) textView.setTextColor(primaryColor);
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio473628_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Class names of the parent screens, read from the activity_000_classes array.
	 */
	@Override public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] array = resources.getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Writes the first fully visible row, the playback state name and the current index to the
	 * activity-private preferences. refreshTrackList reads "listIndex" back to restore the scroll
	 * position.
	 */
	private void savePlaybackState()
	{
		if (null != layoutManager)
		{
			// Save current listing position.
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) happens when no row is fully visible, for example in an empty list,
			// and is stored as 0.
			if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = 0;
			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (null != savedState)
			{
				SharedPreferences.Editor editor = savedState.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", firstVisiblePos);
					// Also save player state.
					if (null != playlist)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves the list position each time the screen leaves the foreground, and resets the
	 * configuration flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation before onPause runs for it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Tears down everything onStart set up, in order: save the playlist, cancel the sync pass,
	 * unbind both services, unregister the receivers, drop cached views and collapse the refresh
	 * progress.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// No save is requested while the manager is saving or expanding; expansion requests
			// its own save through SAVE_AFTER_EXPANDING.
			if (!Audio473628_PlaylistManager.isSavingOrExpanding(this))
			{
				// Persist playlist being used during this pause/(re)start cycle.
				savePlaylist();
			}
		}

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The pending flag counts as well, because a bind whose callback has not arrived yet must
		// still be matched by an unbind.
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so their next use looks them up again: setTrackTitleText finds the
		// title view lazily and refreshPlaybackUi finds the seek bar.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels any info worker and stops blinking. Clearing audioService makes progressUpdater stop
	 * at its next run, because it returns early on null.
	 */
	@Override protected void onDestroy()
	{
		if (null != trackInfoLoader)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		if (null != titleBlinker)
		{
			titleBlinker.stop();
		}

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist, not through the
	 * intent, so it is set before startService to be in place when the service handles SAVE.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.action.SAVE", null, this, Audio473628_PlaylistManager.class);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		Audio473628_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the track info dialog state, the status text and the refresh flags under the keys that
	 * onCreate reads back.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (null != pendingTrackItem)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the last stored trackInfoScrollY is not written.
		if (showingTrackInfo && null != trackInfoView)
		{
			// Save scroll position.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (null != view)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Only expandable playlists are refreshed here. An EXPANDED status triggers a new expansion, a
	 * SAVED status loads the stored file under the one-day limit, and any other status does
	 * nothing.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status;
			status = Audio473628_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Still valid so load the saved version.
				long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio and cache services, registers the three local receivers once each, and
	 * refreshes the controls with whatever state is already known.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service to this activity
		if (!serviceBound && !serviceBindPending)
		{
			// The pending flag is set before bindService, so a second onStart before the callback
			// does not bind again.
			serviceBindPending = true;
			Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
			// Unlike the audio binding, cacheBound takes bindService's return value right away, so
			// onStop unbinds whenever the bind was accepted.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and register for local broadcasts from the audio service.
		if (null == audioServiceReceiver)
		{
			// These five actions are the ones AudioServiceReceiver tests for; an action missing
			// from the filter would never reach it.
			final IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (null == ringtoneReceiver)
		{
			final IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (null == playlistReceiver)
		{
			final IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Looks up the seek bar again on every call and returns without it. Without a service playing
	 * this playlist, all controls are reset to an idle state; otherwise position, duration, title
	 * and buttons are taken from the service.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null == seekBar) return;

		if (null == audioService || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Update play and pause buttons as appropriate
			updatePlayPauseButtons(false);

			// Initialize current and total time texts
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitleText(getString(R.string.no_track));
			stopTitleBlink();

			// Rows are redrawn so no row still shows a playing mark.
			RecyclerView.Adapter rva = recyclerView.getAdapter();
			if (null != rva)
			{
				rva.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasCurrentTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The service's now-playing text is used only when nothing real is shown yet. For
			// example, a statusText equal to the no_track string is replaced, but an error message
			// already in the title is left.
			if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitleText(audioService.getNowPlayingText());
			}
			int seekValue = audioService.getCurrentPosition();
			String position;
			// The service reports -1 for an unknown position; it is shown as 0:00 with an empty
			// bar.
			if (seekValue != -1)
			{
				seekBar.setProgress(seekValue);
				position = TimeFormat.format(seekValue);
			}
			else
			{
				seekBar.setProgress(0);
				position = "0:00";
			}
			setCurrentTimeText(position);

			int seekLength = audioService.getDuration();
			setTotalTimeText(seekLength != -1 ? TimeFormat.format(seekLength) : "0:00");

			if (audioService.isPlaying())
			{
				// Start updating the seek bar.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			// No track loaded.
			seekBar.setProgress(0);
		}

		// React to slider changes and seek as needed.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// NOTE: onProgressChanged is called every time the progress
			// needle is moved, even when code explicitly calls setProgress().
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, so setProgress calls made from broadcasts or the updater
				// do not send the service back to an older position.
				if (fromUser)
				{
					// If it's the user, not a program.
					if (null != audioService)
					{
						if (isPlayingPlaylist())
						{
							// The seek is sent only when the service is on this playlist, while
							// the time label follows the drag in either case.
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Update play and pause buttons as appropriate
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Managed dialogs: id 2 is the track info view and id 3 the indeterminate wait shown while
	 * metadata loads. Each is created once here and set up again in onPrepareDialog before each
	 * showing.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:	// Track Info
			{
				// Get an instance of the track info view and let the dialog wrap it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}

		case 3: // Wait for track info
			{
				ProgressDialog waitDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				waitDialog.setMessage(message);
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						// The user cancelled the wait. Cancel the worker task, if any.
						if (null != trackInfoLoader)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = waitDialog;
				break;
			}

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For id 2 the saved fields are copied into the dialog's views. For id 3 the worker that
	 * fetches the pending item's metadata is started, so every showing of the wait dialog starts
	 * one fetch.
	 */
	@Override protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, divider and text only when its field is non-empty, and hides all three
		// otherwise.
		if (dialogId == 2) // Track Info
		{
			if (showingTrackInfo && null != trackInfoView)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != textView)
				{
					// A missing or empty title shows the track_has_no_title placeholder instead of
					// a blank line.
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0)
				{
					if (null != headingView) headingView.setVisibility(View.VISIBLE);
					if (null != lineView) lineView.setVisibility(View.VISIBLE);
					if (null != textView)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != headingView) headingView.setVisibility(View.GONE);
					if (null != lineView) lineView.setVisibility(View.GONE);
					if (null != textView) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
				{
					if (null != headingView) headingView.setVisibility(View.VISIBLE);
					if (null != lineView) lineView.setVisibility(View.VISIBLE);
					if (null != textView)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != headingView) headingView.setVisibility(View.GONE);
					if (null != lineView) lineView.setVisibility(View.GONE);
					if (null != textView) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0)
				{
					if (null != headingView) headingView.setVisibility(View.VISIBLE);
					if (null != lineView) lineView.setVisibility(View.VISIBLE);
					if (null != textView)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != headingView) headingView.setVisibility(View.GONE);
					if (null != lineView) lineView.setVisibility(View.GONE);
					if (null != textView) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
				{
					if (null != headingView) headingView.setVisibility(View.VISIBLE);
					if (null != lineView) lineView.setVisibility(View.VISIBLE);
					if (null != textView)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != headingView) headingView.setVisibility(View.GONE);
					if (null != lineView) lineView.setVisibility(View.GONE);
					if (null != textView) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0)
				{
					if (null != headingView) headingView.setVisibility(View.VISIBLE);
					if (null != lineView) lineView.setVisibility(View.VISIBLE);
					if (null != textView)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; trackInfoScrollY is 0 for a new request and the saved
							// offset after recreation.
							scrollView.post(new Runnable()
							{
								@Override public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (null != headingView) headingView.setVisibility(View.GONE);
					if (null != lineView) lineView.setVisibility(View.GONE);
					if (null != textView) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3) // Wait for track info
		{
			// Create and run worker task to get metadata info.
			final AudioItem item = pendingTrackItem;
			if (null != item)
			{
				// For live streams metadata is fetched only when the uri differs from lastBadHtml;
				// a matching uri goes straight to showTrackInfo with empty metadata and no network
				// call.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingTrackItem = item;
						final StreamInfoTask loader = new StreamInfoTask(new Audio473628_StreamInfoCallback(this, item));

						// Start the worker task.
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else // Not web radio
				{
					pendingTrackItem = item;
					InfoCallback callback = new Audio473628_TrackInfoCallback(this, item);

					// Assets are read through a file descriptor with the playlist folder in front
					// of the uri. For example, folder "music" and uri "a.mp3" open "music/a.mp3",
					// while an empty folder leaves the uri as it is.
					if (item.isAsset())
					{
						// It's an asset so it needs a file descriptor.
						final AssetInfoTask loader = new AssetInfoTask(callback);

						// Start the worker task.
						trackInfoLoader = loader;
						try
						{
							String path = item.uri;
							String folder = null != playlist ? playlist.folder : null;
							if (null != folder && !"".equals(folder)) path = folder + "/" + path;
							AssetFileDescriptor fd = getAssets().openFd(path);
							loader.execute(fd);
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened, the request is cleared and, once
							// the handler runs, the wait dialog is removed and info is shown with
							// null metadata, which showTrackInfo treats like empty metadata.
							ex.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (null != handler)
							{
								handler.post(new Runnable()
								{
									@Override public void run()
									{
										removeDialog(3);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// Load the tag data by starting up a worker task.
						final FileInfoTask loader = new FileInfoTask(callback);

						// Start the worker task.
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
				}
			}
			else // Cancelled by user.
			{
				if (null != handler)
				{
					handler.post(new Runnable()
					{
						@Override public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE, so only this app reads the stored shuffle and repeat names.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * The stored name defaults to SEQUENTIAL. Enum.valueOf never returns null and throws on an
	 * unknown name, so the fallbacks to the playlist, the service and SEQUENTIAL run only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs)
		{
			String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default name; the playlist, service and OFF
	 * fallbacks run only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs)
		{
			String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the name and shows msg if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (null != playlist)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (null != audioService) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (null != servicePlaylist)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled again only when its order differs from the
				// activity's. If it is the same instance just shuffled above, the orders match and
				// it is not shuffled a second time.
				if (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString(PREF_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}

		if (null != msg && msg.length() > 0) showToast(msg);
	}

	/**
	 * The service gets the mode through its setter while the activity's playlist field is set
	 * directly; then the icon, the stored preference and the optional toast follow as in
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (null != audioService) audioService.setRepeatMode(mode);
		if (null != playlist) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString(PREF_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (null != msg && msg.length() > 0) showToast(msg);
	}

	/**
	 * Shuffle on only changes the tint to the primary color and keeps the current drawable; the
	 * off state and any other value restore the shuffle drawable in the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != btn)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Single-track repeat switches to the repeat-one drawable; off, all tracks and unknown modes
	 * use the plain repeat drawable. Only the off state is tinted with the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != view)
		{
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist. It then
	 * scrolls to the row saved by savePlaybackState and carries out any autoplay request once a
	 * service is connected.
	 */
	private void refreshTrackList()
	{
		if (null == recyclerView) return;

		// Assign adapter to the list
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473628));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) adapter.setPlaylist(playlist);
		}

		// Restore the saved list position.
		SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
		if (null != savedState)
		{
			int firstVisibleItem = savedState.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (null != playlist && null != audioService)
		{
			// The requested track is played only if the service is stopped, or paused on another
			// playlist. For example, if it is paused on this same playlist, nothing restarts and
			// the user resumes it.
			if (autoPlayTrack >= 0)
			{
				// They want to play a track in the playlist. Don't restart it
				// if it is already playing.
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				boolean need = audioService.isStopped();
				if (need || (audioService.isPaused() && differentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				// No specific track number so if we don't already have a current track,
				// or it's a different playlist, start the first one.
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				boolean need = audioService.isStopped();
				if (need || (audioService.isPaused() && differentPlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With nothing to autoplay the method ends here; autoPlayPending is already false.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no_track
	 * comparisons see the text that should be shown.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (null == totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) totalTimeView.setText(text);
	}

	/**
	 * True only when a service and a playlist both exist and the service holds this same playlist.
	 * Seeking, broadcasts, prev and next, and the pause button all depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return null != audioService && null != playlist
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Marks the row current, then hands this playlist to the service and sends its play action
	 * with the track index. The row's item is fetched from the adapter, so without an adapter or
	 * service nothing is sent.
	 */
	private void playTrackAt(int offset)
	{
		if (null != playlist) playlist.setCurrentIndex(offset);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) item = (AudioItem)adapter.getItem(offset);
		if (null != item && null != audioService)
		{
			// Specify the playlist that it should be using.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", offset);
			startService(intent);
			// The title view is looked up again on the next setTrackTitleText.
			trackTitleView = null; // force recreation
			// When no connection is up yet, the same play intent is used to bind. The connection
			// callback then refreshes the controls, so this call returns early.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Inflates the list menu, pins the share action or removes it, and keeps the refresh item only
	 * when a refresh is possible. If expansion started before the menu existed, its progress view
	 * is expanded now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retval;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		retval = super.onCreateOptionsMenu(inflater, menu, false);
		return retval;
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * After the write-settings screen, a granted permission resumes the stored sound request,
	 * which still has to pass the storage permission check; a refusal drops it.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CHANGE_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestTrack != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position and the group id carries the action, as added in
		// onCreateItemContextMenu. An id of -1 is not a track row.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
		// The item is stored and the wait dialog shown; the fetch itself starts in
		// onPrepareDialog(3).
		case CONTEXT_AUDIO_TRACKINFO:
			if (null != playlist)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (null != audioItem)
				{
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Sound entries first need permission to write system settings. Without it the user is
		// asked and sent to the settings screen, with the request kept in the pending fields until
		// onActivityResult.
		case CONTEXT_AUDIO_RINGTONE:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQUEST_FILE_SAVE, index);
				}
				else requestWriteSettingsPermission(REQUEST_FILE_SAVE, index);
				return true;
			}
			break;
		case CONTEXT_AUDIO_NOTIFICATION:
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQUEST_FILE_SAVE_TONE, index);
				}
				else requestWriteSettingsPermission(REQUEST_FILE_SAVE_TONE, index);
				return true;
			}
			break;
		case CONTEXT_AUDIO_ALARM:
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQUEST_FILE_SAVE_ALARM, index);
				}
				else requestWriteSettingsPermission(REQUEST_FILE_SAVE_ALARM, index);
				return true;
			}
			break;
		// The share text comes from buildListeningText. When that is empty (an item with neither
		// title nor uri), a generic "listening to" text with the theme name is used.
		case CONTEXT_AUDIO_SHARE:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (null != playlist)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (null != audioItem)
					{
						String message = buildListeningText(audioItem);
						if (message.length() == 0)
						{
							message = getString(R.string.listening_to, ColorHelper.getThemeName(this, defaultColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (null != shareIntent)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Download and play: a PLAY intent for this row, wrapped in a PendingIntent, goes to the
		// cache service to be fired once the file is ready. A second PendingIntent lets the
		// service reload the stored playlist first.
		case CONTEXT_AUDIO_CACHE_AND_PLAY:
			if (null != playlist)
			{
				AudioItem pItem = playlist.getItem(index);
				if (pItem != null && pItem.isDownloadable() && !pItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents that differ only in extras would otherwise match one another
					// and share the same extras.
					int requestId = IdGenerator.next();
					String title = pItem.title;
					Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473628_PlaylistManager.getActionPrefix());
					if (null != title && !title.isEmpty())
					{
						playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
					}
					Intent loadIntent = Audio473628_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_FILENAME);
					playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent result = PendingIntent.getService(this, requestId, playIntent, 0);
					if (null != result)
					{
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent carrying the same uri, autoplay flag and play intent starts it.
						if (null != cacheService)
						{
							cacheService.download(
									pItem.uri,
									false,
									true,
									result);
						}
						else
						{
							Intent cmd = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cmd.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", pItem.uri);
							cmd.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
							cmd.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", result);
							startService(cmd);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// A null PendingIntent means no download is started, and the user gets an
					// error toast.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Download only: the file is cached without any play intent, directly or through a
		// DOWNLOAD intent with AUTOPLAY false.
		case CONTEXT_AUDIO_CACHE_TRACK:
			if (null != playlist)
			{
				AudioItem pItem = playlist.getItem(index);
				if (pItem != null && pItem.isDownloadable() && !pItem.type.isLiveStream())
				{
					if (null != cacheService)
					{
						cacheService.downloadFile(pItem.uri);
						return true;
					}
					Intent cmd = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cmd.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", pItem.uri);
					cmd.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
					startService(cmd);
					return true;
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the choice falls through and
		// nothing happens.
		case CONTEXT_AUDIO_CANCEL_CACHE:
			if (null != playlist && null != cacheService)
			{
				AudioItem pItem = playlist.getItem(index);
				if (pItem != null)
				{
					cacheService.cancelDownload(pItem.uri);
					return true;
				}
			}
			break;
		// Both play choices go through playTrackAt, which decides between cached and streamed
		// playback inside the service.
		case CONTEXT_AUDIO_PLAY_FROM_CACHE:
		case CONTEXT_AUDIO_PLAY_TRACK:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing; other rows are ignored.
		case CONTEXT_AUDIO_PAUSE:
			if (null != audioService && null != playlist
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				// The selected track is the one being played.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent cmd = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(cmd);
				return true;
			}
			break;
		case CONTEXT_AUDIO_STOP:
			if (null != audioService && null != playlist
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				// The selected track is the one being played.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent cmd = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(cmd);
				return true;
			}
			break;
		// For the track playing now, the player seeks to 0 and the stored progress is cleared. For
		// any other row only the progress stored in the cache is cleared, which needs the bound
		// cache service. The rows are redrawn whenever something was cleared.
		case CONTEXT_AUDIO_RESET_PROGRESS:
			if (null != audioService && null != playlist)
			{
				boolean clear = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					// The selected track is the one being played.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (null != cacheService)
					{
						cacheService.setProgress2(playlist.getItemUri(index), 0);
					}
					clear = true;
				}
				else if (null != cacheService)
				{
					cacheService.setProgress2(playlist.getItemUri(index), 0);
					clear = true;
				}

				if (clear)
				{
					RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
					if (null != rvadapter)
					{
						rvadapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletion goes straight to the bound cache service when there is one, or through a DELETE
		// intent that starts the service.
		case CONTEXT_AUDIO_DELETE_FROM_CACHE:
			if (null != playlist)
			{
				AudioItem pItem = playlist.getItem(index);
				if (pItem != null)
				{
					if (null != cacheService)
					{
						cacheService.delete(pItem.uri);
						return true;
					}
					Intent cmd = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cmd.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", pItem.uri);
					startService(cmd);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Group ids that reach a break end here and also report the item as handled, even when
		// their action did nothing.
		return true;
	}

	/**
	 * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item)
		{
			SubMenu subMenu = item.getSubMenu();
			if (null != subMenu)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_off;
				item = subMenu.findItem(itemId);
				if (null != item) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (null != item)
		{
			SubMenu subMenu = item.getSubMenu();
			if (null != subMenu)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(itemId);
				if (null != item) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// The list scrolls to the playlist's current track; without one a toast says so.
			if (null != playlist && playlist.isValidIndex(playlist.getCurrentIndex()) && null != layoutManager)
			{
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			retval = true;
			break;

		// Shares the service's now-playing text plus the shareable uri of its current item.
		// Without a current track it uses the playlist's current item, and as a last resort a
		// generic text with the theme name.
		case R.id.share:
			{
				String message = "";
				if (null != audioService && audioService.hasCurrentTrack())
				{
					String status = audioService.getNowPlayingText();
					if (null != status
						&& status.length() > 0
						&& !status.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, status);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.hasShareableUri())
					{
						String url = currentItem.uri;
						if (message.length() > 0) message += " ";
						message += url;
					}
				}
				else if (null != playlist && playlist.getCurrentIndex() != -1)
				{
					message = buildListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ColorHelper.getThemeName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			retval = true;
			break;

		// Saves the list position first, since the expanded playlist replaces the adapter's data
		// and refreshTrackList restores the saved row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			retval = true;
			break;

		case R.id.stop:
			if (null != audioService)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			retval = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat choices are handled only while a playlist exists; without one they fall through
		// to the base class.
		case R.id.repeat_mode_off:
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;

		default:
			retval = false;
			break;
		}

		if (!retval) retval = super.onOptionsItemSelected(item);

		return retval;
	}

	/**
	 * Blinking is stopped only when the current-time view is known, and the view is made visible
	 * again so it is not left hidden halfway through a blink.
	 */
	private void stopTitleBlink()
	{
		if (null != titleBlinker)
		{
			if (null != currentTimeView)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Play/pause button click handler
	@Override public void onClick(View view)
	{
		if (null == view) return;

		switch (view.getId())
		{
		// Play hands the activity's playlist to the service and starts its current index, or index
		// 0 when there is no playlist.
		case R.id.play:
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (null != audioService)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case R.id.stop:
			if (null != audioService)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// While the service plays this playlist it moves to the previous track itself. Otherwise
		// only the selection in the activity's playlist moves and the rows are redrawn, without
		// starting playback.
		case R.id.prev:
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (null != playlist)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Next works like previous, moving the local selection with the MANUAL reason when the
		// service is on another playlist.
		case R.id.next:
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (null != playlist)
			{
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
		// new mode.
		case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

		// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
		case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
			break;
		}
	}

	/**
	 * The pause button shows only while playing and on this playlist, and the play button shows in
	 * every other case, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();
		if (null == playButton) playButton = (ImageButton)findViewById(R.id.play);
		if (null != playButton)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (null == pauseButton) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (null != pauseButton)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	// Points the audio service at the given playlist, keeping the current
	// track if the service already holds a version of the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (null != audioService && null != newPlaylist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist)
			{
				Playlist.ensureInitialized();
				// If the service already holds the activity's current instance, no index remapping
				// is needed and only the playback state is copied.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// A service playing some other playlist is left untouched; the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's current index is trusted only if its item matches the item the
					// service reports. Otherwise the item is found in the new playlist, by
					// identity and then by uri. For example, item X at index 3 in the old list and
					// at index 5 in the new one gives index 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// A sanity check is done in case some other track sneaked in there.
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (null != item)
						{
							currentIndex = newPlaylist.indexOfItem(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that cannot be found (-1) leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state, so the rows show the right
				// playing or paused mark.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or holds the same one. startIndex is
			// reset to 0 as on every other hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Turns the service's local broadcasts into control updates. Broadcasts arriving while the
	 * service is on another playlist are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
				intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// While preparing, the title comes from the service, the pause button shows, and
				// the position is reset to 0:00.
				case Preparing:
					if (null != audioService) setTrackTitleText(audioService.getNowPlayingText());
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
					// On stop the title is blanked, unless it already shows the no_track text.
					if (null != statusText && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText("");
					}
					break;

				// Playing refreshes everything from the service, which also restarts the
				// one-second seek bar updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (null != titleBlinker) titleBlinker.start();
					break;

				default:
					break;
				}

				// Update the list to show the current playing item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is null between onStop and the next refresh; position broadcasts in
				// that gap change nothing.
				if (null != seekBar)
				{
					int progress = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
			else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. While stopped, a real text is blanked
				// when the title is not already no_track, which matches the Stopped handling
				// above.
				String title = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
				if (null != title && title.length() != 0)
				{
					if (null != audioService)
					{
						// Only if we've stopped.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (null != statusText && !statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitleText(title);
			}
			else if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
				if (null != errorMessage)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results and swaps the loaded or expanded playlist into the
	 * list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service only if the service
				// has no playlist or is using this one.
				boolean sync = true;
				if (null == audioService
						|| (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sync = false;
				}

				// The stored modes are read before the swap and written onto the loaded playlist,
				// so the user's shuffle and repeat choices win over whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio473628_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;

					// Force saved mode settings to survive load set.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The playlist is saved again so the stored file carries the modes just
					// applied.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (null != audioService && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (null != titleBlinker) titleBlinker.start();
					}
				}
			}
			else if ("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Did not load because it's not there. Try to create it now.
				expandPlaylist();
			}
			else if ("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, without an explicit save, since the
				// EXPAND request set SAVE_AFTER_EXPANDING. The refresh progress is hidden
				// afterwards.
				boolean sync = true;
				if (null == audioService
						|| (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio473628_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;

					// Force saved mode settings to survive load set.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
				if (null != status)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only an expansion error changes the screen, by collapsing the refresh
					// progress; save and load errors are ignored.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the stored playlist file if it is no older than maxAge
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.action.LOAD", null, this, Audio473628_PlaylistManager.class);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * An empty playlist with the shared id and the stored modes is placed in the manager first,
	 * and the intent carries the resource array ids to fill it from. The manager saves it when
	 * done and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473628.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio473628_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio473628_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473628_track_files);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473628_track_titles);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473628_track_descriptions);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473628_track_types);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
	 * progressWhenReady is set so onCreateOptionsMenu can expand it later.
	 */
	private void updateRefreshAction()
	{
		boolean needed = true;

		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needed = false;
		}

		progressWhenReady = needed;
	}

	/**
	 * Collapses the progress view if the menu item exists, and always clears the deferred flag so
	 * a later menu build does not show it again.
	 */
	private void hideRefreshAction()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Lower-cases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return AUDIO_EVENT.toLowerCase() + "_event";
	}

	/**
	 * Stores the request, then either acts at once when storage write permission is granted, or
	 * asks for it. If the system wants a rationale, a confirm dialog comes first; otherwise the
	 * request code is passed to requestPermissions so onRequestPermissionsResult can match it.
	 */
	private void setSoundWithPermission(int requestCode, int id)
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = id;

		// Check if permission granted
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
			case REQUEST_FILE_SAVE:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_FILE_SAVE_TONE:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_FILE_SAVE_ALARM:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			}

			// After a direct success the pending fields go back to -1, so a later settings result
			// does not repeat the action.
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
		else
		{
			String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

			// Explain to the user why the permission is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio473628.this, new String[]
									{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				};

				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, onClickListener, onCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, perms,
						requestCode);
			}
		}
	}

	/**
	 * The granted action runs on the stored pendingRequestTrack, since the permission callback
	 * only returns the code. The pending fields are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_FILE_SAVE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

		case REQUEST_FILE_SAVE_TONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

		case REQUEST_FILE_SAVE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Stores the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, whose result comes back to onActivityResult under
	 * REQUEST_CHANGE_WRITE_SETTINGS; cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id)
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = id;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
					startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, onClickListener, onCancelListener);
	}

	/**
	 * Before API 23 there is no per-app write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	/**
	 * A device with no telephony manager counts as having phone service; one reporting
	 * PHONE_TYPE_NONE does not. This gates the ringtone entry and setting a ringtone.
	 */
	private boolean hasPhoneService()
	{
		boolean retval = true;
		TelephonyManager api;
		api = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (api != null)
		{
			retval = (api.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return retval;
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
	 */
	@Override public void onItemClick(int position)
	{
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's menu. Every entry uses the action as its group id and the row position as
	 * its item id, the pair onContextItemSelected decodes. Invalid positions get no entries.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_AUDIO_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, which matches the check in setAsSound.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(CONTEXT_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(CONTEXT_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Each cache entry is added only where its handler acts: a remote file that is not
			// cached can be downloaded, a queued or downloading one cancelled, a cached one deleted.
			if (null != item && item.isDownloadable() && !item.type.isLiveStream())
			{
				// Without a bound cache service the state counts as NONE, so only the two download
				// entries are offered.
				CacheItem.CacheState cacheState = (null != cacheService) ? cacheService.getItem(item.uri).state
						: CacheItem.CacheState.NONE;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(CONTEXT_AUDIO_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (null != cacheService && cacheService.isCached(item.uri))
				{
					menu.add(CONTEXT_AUDIO_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else
				{
					menu.add(CONTEXT_AUDIO_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_AUDIO_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
				}
			}
			// Reset position seeks the current track of this playlist to its start, or clears the
			// position kept with a cache entry.
			if (null != item && !item.type.isLiveStream() && null != audioService
					&& ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						|| (null != cacheService && cacheService.isDownloaded(item.uri))))
			{
				menu.add(CONTEXT_AUDIO_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
	 * for ringtones, phone service, with a toast for each failure. It then passes the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int position, int type)
	{
		String sdStatus = Environment.getExternalStorageState();
		boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(sdStatus);
		if (sdAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// Start the SetRingtone service to process this track.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds share text from the item's title with any artist, album and year in parentheses, then
	 * a space and the uri if it is shareable. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)". Non-empty text is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if (null != item)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", ";
							title += album;
						}
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0) title += " ";
					text = title + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				// Without a title the uri alone is used. With neither, the text stays empty and ""
				// is returned.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Empty or null text shows nothing. The single Toast is created on first use and then reused
	 * with new text.
	 */
	private void showToast(String text)
	{
		if (null != text && text.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Periodically updates the seek bar while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Runs on the seek bar's queue and posts itself again every 1000 ms only while the service
		// reports playing. A null service (after onDestroy) or seek bar (after onStop) ends the
		// chain.
		@Override public void run()
		{
			if (null == audioService) return;
			if (null != seekBar)
			{
				String position;
				int seekValue = audioService.getCurrentPosition();
				if (seekValue != -1)
				{
					seekBar.setProgress(seekValue);
					position = TimeFormat.format(seekValue);
				}
				else
				{
					seekBar.setProgress(seekValue);
					position = "0:00";
				}
				setCurrentTimeText(position);

				if (audioService.isPlaying())
				{
					// Keep it going if still playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * True only with a bound cache service and a non-empty name whose path from getPath exists on
	 * disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return null != cacheService && null != fileName && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * A null uri counts as not different, so such a live stream never starts a fetch.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{
		return null != uri && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the request at once and posts the display step, which removes the wait dialog, fills
	 * the info fields and opens dialog 2. Null metadata and the shared empty instance both leave
	 * only the item title and a blank stream status.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta)
	{
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);

					if (meta == null || meta == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line,
						// using the platform line separator.
						if (meta.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator
								+ meta.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						String online = getString(R.string.metadata_status_offline);
						// Any non-zero status counts as online.
						if (meta.status != 0)
						{
							online = getString(R.string.metadata_status_online);
						}

						String currentListeners =
							getString(R.string.metadata_current_listeners,
							meta.currentListeners, meta.uniqueListeners);
						String peakListeners =
							getString(R.string.metadata_peak_listeners,
							meta.peakListeners);
						String maxListeners =
							getString(R.string.metadata_max_listeners,
							meta.maxListeners);
						String bitRate =
							getString(R.string.metadata_bitrate,
							meta.bitrate);
						String status;
						// The stream status block is five lines: online state, current and unique
						// listeners, peak, maximum and bitrate.
						status = online
							+ lineSeparator
							+ currentListeners
							+ lineSeparator
							+ peakListeners
							+ lineSeparator
							+ maxListeners
							+ lineSeparator
							+ bitRate;

						trackInfoShoutcast = status;
					}

					// Artist, album and year are blanked, so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new dialog opens scrolled to the top; only recreation restores a non-zero
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track info helpers (Audio473628_TrackInfoCallback, Audio473628_TrackInfoFallback) call
	 * these three around filling the fields, in the steps showTrackInfo takes: the request is
	 * cleared, and the dialog opens scrolled to the top.
	 */
	void dismissLoadingState()
	{
		trackInfoLoader = null;
		pendingTrackItem = null;
	}

	void bindTrackInfo()
	{
		// The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Background pass that brings each row's cache state in line with the files on disk and with
	 * the player. owner must be set before execute. When anything changed, onPostExecute redraws
	 * the rows on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio473628 owner;

		@Override protected Boolean doInBackground(Void... nothing)
		{
			boolean updated = false;
			// Each reference is read once, so the pass works on one consistent set even if the
			// screen swaps or clears them meanwhile.
			final Playlist list = owner.playlist;
			final AudioCacheService cache = owner.cacheService;
			final AudioService player = owner.audioService;
			if (null != list && null != cache)
			{
				boolean available = NetworkState.isCacheAvailable();
				boolean canDownload = NetworkState.isNetworkAvailable();

				// With a player, the pass also marks the now-playing row and clears stale playing
				// marks from other rows; without one, only downloaded marks are fixed.
				if (null != player)
				{
					boolean nowPlaying = list.isSamePlaylist(player.getPlaylist());
					AudioItem nowPlayingItem = nowPlaying ? player.getCurrentItem() : AudioItem.empty();
					int numTracks = list.size();
					// The loop checks isCancelled on each row, so onStop or a new connection stops
					// it between rows.
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem pItem = list.getItem(i);
						if (null == pItem) continue;

						String uri = pItem.uri;
						boolean isNowPlayingItem = pItem.isSameTrack(nowPlayingItem);
						if (cache.isDownloaded(uri))
						{
							CacheItem item = cache.getItem(uri);
							if (item.downloaded)
							{
								// The downloaded mark is also cleared while the cache storage is
								// unavailable, because the check needs both availability and the
								// file.
								if (!(available && owner.isCachedFileAvailable(item.fileName)))
								{
									// The cached file has disappeared so remove its downloaded mark.
									cache.setDownloaded(uri, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (available && owner.isCachedFileAvailable(item.fileName))
								{
									cache.setDownloaded(uri, true);
								}
								else
								{
									cache.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState trackState = item.state;
							// A row left QUEUED starts downloading again whenever the network is
							// up and the item is downloadable and not live.
							if (canDownload && trackState == CacheItem.CacheState.QUEUED)
							{
								if (pItem.isDownloadable() && !pItem.type.isLiveStream())
								{
									cache.downloadFile(pItem.uri);
								}
							}
							else if ((trackState == CacheItem.CacheState.PLAYING
								|| trackState == CacheItem.CacheState.STREAMING)
								&& (!nowPlaying || !isNowPlayingItem))
							{
								cache.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The service's current row gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped player leaves it unchanged.
						if (nowPlaying && isNowPlayingItem)
						{
							if (player.isPlaying())
							{
								if (player.isStreaming())
								{
									cache.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cache.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (player.isPaused())
							{
								cache.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					int numTracks = list.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem pItem = list.getItem(i);
						if (null == pItem) continue;
						String uri = pItem.uri;
						if (cache.isDownloaded(uri))
						{
							CacheItem item = cache.getItem(uri);
							if (item.downloaded)
							{
								if (available && owner.isCachedFileAvailable(item.fileName))
								{
									continue;
								}
								// The cached file has disappeared so remove its downloaded mark.
								cache.setDownloaded(uri, false);
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (available && owner.isCachedFileAvailable(item.fileName))
								{
									cache.setDownloaded(uri, true);
								}
								else
								{
									cache.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			else
			{
				if (null != list)
				{
					AudioCacheService service = cache;
				}
			}

			return new Boolean(updated);
		}

		/**
		 * Runs on the main thread; the adapter is redrawn only when the pass completed without
		 * cancellation and changed at least one entry.
		 */
		@Override protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled() && updated)
			{
				if (null != owner.recyclerView)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected void onCancelled()
		{
		}
	}
}
