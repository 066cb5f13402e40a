/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome as a
 * local broadcast, and records progress as a status. An IntentService handles one intent at a time
 * on its worker thread, while onStartCommand and onDestroy run on the main thread and reach the
 * same loader, expander and cancelled fields. Every step calls setStatus, which keeps the status
 * in memory for broadcast extras and also commits it to shared preferences, where readStatus and
 * the is... helpers read it from other components. The loaded or expanded playlist goes into the
 * static currentPlaylist, which later EXPAND and SAVE intents use as their source.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473618_PlaylistManager extends IntentService {

	/**
	 * Shared by the public actions and the broadcast actions; receivers can build broadcast action
	 * names from getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.dev.app.majd.alkasim.Audio473618.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Suffixes only: each is appended to ACTION_PREFIX when sent, for example ACTION_PREFIX +
	 * "broadcast.ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name() in not-loaded and error broadcasts; STATUS_PREFS and STATUS_KEY
	 * name the preferences file and entry that setStatus writes and readStatus reads.
	 */
	public static final String EXTRA_STATUS = "com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS";
	public static final String STATUS_PREFS = "com.dev.app.majd.alkasim.Audio473618.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


	/**
	 * Volatile because the main thread reads these in onDestroy and onStartCommand while the
	 * worker thread replaces them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set once by a cancel intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio473618_PlaylistManager() {
		super("Audio473618_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio473618_PlaylistManager.ACTION_LOAD, null, context, Audio473618_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns null on cancel, read error, staleness or exceptions. Staleness, a read error and
	 * exceptions set a status here; the caller's cancel check handles a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader== null) {
			return null;
		}
		try {
			// Taken before the read, so time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns null without setting a status; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return result;
			}
			// Example: with maxAgeMillis 86400000 and a playlist saved two days earlier, age is
			// 172800000, so STALE is set and null returned; a negative age, from a saved time
			// later than now, also counts as stale.
			long age = now - playlistLoader.savedTimeMillis;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null; // too old
			}
			result = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		
		// With status SAVING the loader is not marked cancelled, so teardown does not flag a save
		// that is running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( null == intent ) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sends 0.
			long maxAgeMillis = intent.getLongExtra(
											EXTRA_MAX_AGE_MILLISECS,
											DEFAULT_MAX_AGE_MILLISECS);
			// An empty or missing filename fails before the loader is created, and the error
			// broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading and overrides whatever status loadPlaylist set, so a cancel
			// from onStartCommand, the loader or the expander is reported as CANCELLED_LOADING.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				notifyPlaylistLoaded(playlist, filename);
			} else {
				notifyPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already loaded, expanded or set through
			// setCurrentPlaylist.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String name = source.id;
			// Each id defaults to 0 when absent and is passed to getStringArray below, so the
			// sender must supply ids of string-array resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string blocks saving; a missing filename with the flag set still calls
			// savePlaylist, which then reports ERROR_SAVING.
			boolean save = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the source's id and name and copies these
						// metadata fields; only its tracks come from the resource arrays.
						playlistExpander.author = source.author;
						playlistExpander.artwork = source.artwork;
						playlistExpander.description = source.description;
						playlistExpander.category = source.category;
						playlistExpander.ownerClassName = source.ownerClassName;
						expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that reaches the builder during build wins over any result it returned.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, name);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(source);
				notifyPlaylistExpanded(expanded);
				// Saving runs only after the expanded broadcast, so receivers see the expansion
				// even if the save then fails.
				if (save) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, name);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist source = currentPlaylist;
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
			savePlaylist(source, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can flag work that the worker
		// thread is already doing instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	private void savePlaylist(Playlist source, String filename) {
		if (source == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets a later cancel or onDestroy reach the loader doing this save.
		playlistLoader = new Playlist.PlaylistLoader(source);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			notifyPlaylistSaved(filename);
			// The return skips the error reporting below, which only an IOException from save
			// reaches.
			return; // <== NORMAL EXIT ==>
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(STATUS_KEY, status.name());
			// commit writes synchronously, so the stored status is in place before the broadcast
			// that follows is sent.
			editor.commit();
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored value is always a name written by setStatus; with no entry, UNKNOWN is
			// returned.
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist in response gets this
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist expanded) {
		if (expanded == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the source with the expanded playlist, so a later SAVE intent without a new
		// load saves the expanded tracks.
		currentPlaylist = expanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id extras are added only when known; expand errors pass a null
		// filename.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the committed preferences rather than the instance field, so they work from any
	 * context without a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status== PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status== PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status== PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING;
	}

}
