/*
 * An IntentService that loads a saved playlist, expands the current playlist from string-array
 * resources, and saves it to a file. LOAD, EXPAND and SAVE run one at a time on the IntentService
 * worker thread in onHandleIntent. CANCEL is acted on at once in onStartCommand on the main
 * thread, through the volatile fields. Each step records a PlaylistStatus in a field and mirrors
 * it into SharedPreferences, so the static helpers can read it from any context. The static
 * currentPlaylist is shared between actions: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it, so a load or setCurrentPlaylist call must come before them.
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


/** Loads, expands and saves playlists in the background and reports the results through local broadcasts. */
public class Audio473630_PlaylistManager extends IntentService {

//=================================== instance fields ===================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) marks it cancelled while the
	 * worker thread uses it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true, by CANCEL, so any LOAD handled later by this service instance reports
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so
	 * every broadcast below can rely on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	//Playlist used by the expand and save actions
	private static Playlist currentPlaylist;

//=================================== constructors ===================================

	public Audio473630_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio473630_PlaylistManager");
	}

//=================================== state management ===================================

	/**
	 * Save status to preferences so that everyone can query it.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError and the PLAYLIST_NOT_LOADED broadcast
		// put the field's value, not the preference, into their STATUS extra.
		this.status = status;

		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a getStatus call right after
		// this returns sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.dev.app.majd.alkasim.Audio473630.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Get the status from preferences, so it can be read outside this service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dev.app.majd.alkasim.Audio473630.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				returnedStatus = PlaylistStatus.valueOf(statusStr);
			}
		}

		return returnedStatus;
	}


	/** Prefix of intent actions */
	public static String getActionPrefix() {
		return "com.dev.app.majd.alkasim.Audio473630.PlaylistManager.";
	}

	/** Sets the playlist used by the expand and save actions */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Callers set the status before calling, since the STATUS extra is read from the field; the
	 * filename and playlist ID extras are left out when null.
	 */
	private void broadcastError(String savedFilename, String playlistIdChosen) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
		if (savedFilename != null) {
			broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", savedFilename);
		}
		if (playlistIdChosen != null) {
			broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlistIdChosen);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	/** Creates an intent that loads a playlist from the given file name */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent naming this class, so starting it reaches this service directly.
		Intent i = new Intent(
				"com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.LOAD",
				null,
				context,
				Audio473630_PlaylistManager.class);

		i.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
		//Make sure we always load
		i.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

//=================================== file-related ===================================

	/**
	 * Reads a playlist from a file. If the file is older than the given maximum age,
	 * does not return the playlist.
	 */
	private Playlist loadPlaylist(String savedFilename, long maxAgeMilliseconds) {
		// Returns null when the load is cancelled, fails, finds the file missing or stale, or hits
		// an IOException; the status set here tells which. The time is read before loading so that
		// slow loading does not add to the age. Example: maxAge 86400000 and a file saved 90000000
		// ms before that time gives age 90000000, which is over the limit, so the result is STALE
		// and null. A negative age, from a saved time in the future, is also STALE. A maxAge of 0
		// skips the age check.
		Playlist playlistLoaded = null;

		// Kept in the field so CANCEL and onDestroy can flag this loader while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				//We check timestamp before we decide to keep loading
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, savedFilename);

				// This returns null. A failure sets ERROR_LOADING; after a cancel the status is
				// left to the caller.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlistLoaded;
				} else {
					//Age of the saved playlist in milliseconds
					long ageMilliseconds = currentTimeMillis - playlistLoader.savedTimeMillis;
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						//If file is too old, don't load
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistLoaded = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlistLoaded);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistLoaded;
	}


	/**
	 * Both outcomes are broadcast. A null playlist or a null or empty name gives ERROR_SAVING with
	 * no attempt to write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// While status is SAVING, onDestroy leaves this loader alone, so a save is not flagged
			// cancelled during shutdown.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

//=================================== android IntentService callbacks ===================================

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Only loading, or saving outside the SAVING status, is flagged cancelled, which makes the
		// loader report isCancelled to its running work.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				//Don't care anymore if they finish loading
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			//Don't care anymore if they finish expanding
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
				//Defaults to 24 hours
				long maxAgeMilliseconds =
						intent.getLongExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation takes precedence over any result, so a playlist that finished
					// loading is still reported as CANCELLED_LOADING after a CANCEL.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so later EXPAND and SAVE intents work on this playlist.
							currentPlaylist = playlistLoaded;
							broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra carries the reason set by loadPlaylist: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs currentPlaylist set by an earlier LOAD or setCurrentPlaylist;
				// without it the outer else reports ERROR_EXPANDING with no ID.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					//For broadcast purposes, this is the ID of the playlist being expanded
					String playlistId = unexpandedPlaylist.id;

					//Expand the playlist by building a new one from the resource arrays named in the intent

					final int filesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					//First expand, then if filename is non-empty and saving was asked for then save
					final String savedFilename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
					// A missing filename is null, and !"".equals(null) is true, so a save can
					// still be requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist builtPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						Resources resources = null;
						if (unexpandedPlaylist != null) {
							resources = getResources();
						}

						if (resources != null) {
							// The new builder is stored in the field before building so that a
							// CANCEL arriving during addTracks or build can reach it.
							this.playlistBuilder = new Playlist.PlaylistBuilder(
									unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								//Copy the source fields and the owner of the unexpanded playlist
								this.playlistBuilder.description = unexpandedPlaylist.description;
								this.playlistBuilder.author = unexpandedPlaylist.author;
								this.playlistBuilder.artwork = unexpandedPlaylist.artwork;
								this.playlistBuilder.category = unexpandedPlaylist.category;
								this.playlistBuilder.ownerClassName = unexpandedPlaylist.ownerClassName;

								// The four arrays are passed in the same order as their
								// resource-ID extras.
								builtPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because the main thread may cancel the builder while
					// build runs.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (builtPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded playlist, before
							// PLAYLIST_EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);

							if (builtPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The built playlist replaces the current one, so the save below
								// and later SAVE intents write the expanded version.
								currentPlaylist = builtPlaylist;
								broadcastIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs on the same worker thread after the EXPANDED
							// broadcast, moving status on to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(builtPlaylist, savedFilename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.CANCEL".equals(action)) {
				//Handled in onStartCommand
			}
		}
	}

//=================================== android Service callbacks ===================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL flags the running loader
		// and builder at once instead of waiting behind queued work. The CANCEL intent is still
		// passed to super, and onHandleIntent ignores it. stopSelf then stops the service, which
		// leads to onDestroy.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

//=================================== static accessors ===================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so any context can ask without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding;

		PlaylistStatus status = getStatus(contextWrapper);
		expanding = status == PlaylistStatus.EXPANDING;

		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding;

		PlaylistStatus status = getStatus(contextWrapper);
		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return loadingOrExpanding;
	}

	/**
	 * Both SAVING and EXPANDING count, since an EXPAND intent can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding;

		PlaylistStatus status = getStatus(contextWrapper);
		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return savingOrExpanding;
	}
}
