/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status goes both into a volatile
 * field and into private SharedPreferences, so the static query methods can read it from any
 * component without a service instance. The loaded or expanded playlist lives in a static field
 * that expand and save both read, so a successful load (or setCurrentPlaylist) must come before
 * them. Cancel requests are acted on in onStartCommand on the main thread, which flags the loader
 * or builder the worker thread is using at that moment.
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

public class Audio473623_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix; broadcasts add "broadcast." after
	 * it.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.majd.alkasim.Audio473623.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String PREFERENCES_NAME = "com.dev.app.majd.alkasim.Audio473623.PlaylistManager";

	// Extras use a prefix without the "Audio473623" part.
	private static final String EXTRA_PREFIX = "com.dev.app.majd.alkasim.PlaylistManager.extra.";
	/**
	 * Used both in request intents and in the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * When this extra is absent, onHandleIntent uses one day (86,400,000 ms); zero or a negative
	 * value turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename is not the empty string; a null filename passes that test,
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	/**
	 * Per-instance copy of the last value given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing in this class sets it back to false, so later load and expand intents handled by the
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio473623_PlaylistManager() {
		super("Audio473623_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(NAME_STATUS)) {
			String statusName = preferences.getString(NAME_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private final static String NAME_STATUS = "STATUS";

	/**
	 * commit() writes synchronously, so the static readers see the new status before the broadcast
	 * that usually follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(NAME_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status the field holds, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 disables the staleness check, so any saved file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio473623_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException. A failure
	 * without an exception sets ERROR_LOADING; a cancel sets no status here.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so a cancel from onStartCommand or onDestroy can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before load() so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed; the caller reports a cancel.
					if (loader.hasFailed()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// Example: saved at 1,000 ms, now 90,000,000 ms with the default one-day limit
					// gives an age of 89,999,000 ms, which exceeds 86,400,000 ms and yields STALE.
					// A saved time later than now gives a negative age, which is also STALE.
					long age = now - loader.savedTimeMillis;
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						result = loader.createPlaylist(this);
						errorStatus = PlaylistStatus.FRESH;
						// Notifies AudioService on the worker thread before onHandleIntent
						// broadcasts the result.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// After a cancel errorStatus stays null, so the status remains LOADING until
			// onHandleIntent sets CANCELLED_LOADING.
			if (errorStatus != null)
				setStatus(errorStatus);
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING.
	 * The new loader replaces the field, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		boolean wasSaved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					wasSaved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached on invalid input or after an IOException, which is printed and not rethrown.
		if (!wasSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Results are reported to the app's receivers as local broadcasts.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Unlike onStartCommand, this does not set the cancelled flag; it only signals the loader and
	 * builder that are still active.
	 */
	@Override
	public void onDestroy() {
		// Loading is only cancelled when no save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// Cancel loading (not expanding).
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel expanding.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so getStatus reports a load in progress at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// Load intent.
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);

					// The cancel check comes first, so a cancel wins even if a playlist was built,
					// and currentPlaylist is left unchanged. The expander check can see a builder
					// left over from an earlier expand in the same instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);

							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A missing or empty filename is reported as a loading error without
					// attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on a local reference to the shared playlist.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final Playlist originalPlaylist = playlist;
					String playlistId = playlist.id;
					// Expand intent.
					boolean shouldSave = false;
					Resources resources = null;

					// A missing extra leaves the id at 0; getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					// Get the expanded playlist.
					if (cancelled) {
						playlist = null;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and name and copies the remaining
							// metadata below. It is stored in the field so a cancel can reach it
							// while the tracks are being added.
							this.expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);
							if (this.expander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources
										.getStringArray(descriptionsId);
								trackTypes = resources
										.getStringArray(trackTypesId);

								this.expander.description = playlist.description;
								this.expander.artwork = playlist.artwork;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;
								this.expander.ownerClassName = playlist.ownerClassName;
								playlist = this.expander
										.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// Checked after build, so a cancel during expansion discards the result and
					// keeps the old shared playlist.
					if (cancelled
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist as it was before expansion, and
							// this happens before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(originalPlaylist);

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saves the expanded playlist, not the original.
							if (shouldSave) {
								savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					// Without a loaded playlist the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its input is valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at the moment this intent is handled.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled by the onStartCommand method.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request sets the cancelled flag and stops any running
		// load or expansion.
		if (intent != null) {
			final String action = intent.getAction();
			// This runs as soon as the cancel arrives, even while onHandleIntent is still busy
			// with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel loading (not expanding).
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					// Cancel expanding.
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and builder
				// again.
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and the empty ACTION_CANCEL branch in
		// onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
