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

/**
 * The responsibility of this service to load, expand or save a playlist.
 * 
 *         PlaylistManager loads and expands a playlist in the background and saves
 *         a playlist to a file. Messages are sent to inform listeners when the playlist is
 *         loaded, not loaded, expanded, saved, or when an error occurs.
 */
public class Audio473612_PlaylistManager extends IntentService {

	/**
	 * The name goes to IntentService, which uses it for its worker thread. Intents are handled one
	 * at a time on that thread.
	 */
	public Audio473612_PlaylistManager() {
		super("Audio473612_PlaylistManager");
	}

	// Actions
	private static final String ACTION_PREFIX = "com.dev.app.majd.alkasim.Audio473612.PlaylistManager.";
	// Load playlist
	private static final String ACTION_LOAD
													= ACTION_PREFIX + "action.LOAD",
												// Expand playlist
												ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
												// Save playlist
												ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
												// Cancel
												ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extra keys
	// Playlist filename
	private static final String EXTRA_FILENAME
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME",
												// Maximum age of a playlist in milliseconds
												EXTRA_MAX_AGE_MILLISECS
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS",
												// String array resource of files
												EXTRA_FILES_RES_ID
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID",
												// String array resource of titles
												EXTRA_TITLES_RES_ID
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID",
												// String array resource of descriptions
												EXTRA_DESCRIPTIONS_RES_ID
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
												// String array resource of track types
												EXTRA_TRACK_TYPES_RES_ID
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
												// Whether to save the playlist after expanding it
												EXTRA_SAVE_AFTER_EXPANDING
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												// Status of PlaylistManager
												EXTRA_STATUS
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS",
												// Playlist ID
												EXTRA_PLAYLIST_ID
													= "com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID";

	// Maximum playlist age used when the load intent has none (one day)
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX
																+ "broadcast.",
	// Playlist loaded
												BROADCAST_PLAYLIST_LOADED
													= BROADCAST_PREFIX + "PLAYLIST_LOADED",
												// Playlist not loaded
												BROADCAST_PLAYLIST_NOT_LOADED
													= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
												// Playlist expanded
												BROADCAST_PLAYLIST_EXPANDED
													= BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
												// Playlist saved
												BROADCAST_PLAYLIST_SAVED
													= BROADCAST_PREFIX + "PLAYLIST_SAVED",
												// Playlist error
												BROADCAST_ERROR =
													BROADCAST_PREFIX + "ERROR";

	// SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.dev.app.majd.alkasim.Audio473612.PlaylistManager";

	/**
	 * Set in onCreate. Every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Status is volatile; onDestroy checks
	// whether the service was destroyed during saving.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader and expander are kept so that they can be
	// stopped on cancel or when the service is destroyed.
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once a cancel intent sets this, it stays true for the rest of this service instance. Every
	 * later load or expand that the instance handles is then treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Current playlist, loaded/expanded
	// with this PlaylistManager
	private static Playlist currentPlaylist;

	/**
	 * This is static, so the playlist outlives the service instance. Expand and save act on
	 * whatever is set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Prefix of this service's actions.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Playlist status for apps that start services and then
	// need to know the status of the service.
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		// Reads the status that setStatus stored, so components outside the service can see it.
		// With no stored key the result is UNKNOWN. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		SharedPreferences settings;
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if ( (settings = wrapper.getSharedPreferences(PREFS_NAME, 0)) != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is never STALE. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String pathname) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
															Audio473612_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathname);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread while onHandleIntent runs on the worker. That lets a cancel
	 * reach a load or expansion already in progress instead of waiting in the queue behind it. The
	 * cancel intent still goes to super and reaches onHandleIntent later, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel loading or expanding playlist
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			// If a loader exists, stop it
			if (loader != null) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			// If an expander exists, stop it
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Stop a load that is still in progress,
		// unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while the status is SAVING, so stopping the service does not cut off a save
			// in progress.
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving())
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
			}
		}
		if (expander != null) {
			// Stop an expansion that is still in progress.
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		// Load playlist from a file
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;

			final String pathname = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																													DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if (pathname != null && !"".equals(pathname)) {
				playlist = loadPlaylist(pathname, maxAgeMillisecs);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(pathname, null);
				return;
			}
			
			// Checked after loading because a cancel from onStartCommand can arrive while
			// loadPlaylist runs. In that case the loaded playlist is dropped and does not become
			// current.
			if (cancelled || (loader != null && loader.isCancelled())
												|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathname, null);
				return;
			}
			
			// Copy the loaded playlist
			// to the current playlist
			if (playlist != null) {
				currentPlaylist = playlist;

				// Send broadcast
				// Inform listeners that the playlist was loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				// Set the default category
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, pathname);
				// Send the playlist ID.
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				// Broadcast the intent
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				// Reached for STALE, NOT_FOUND and ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				// Set the default category
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, pathname);

				// Broadcast the intent
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		}	// Load playlist

		// Expand playlist
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			// Used for checking
			// whether this playlist was expanded.
			String currentPlaylistID = currentPlaylist.id;
			
			// All four resource extras are required. A missing one gives id 0, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String pathname = intent.getStringExtra(EXTRA_FILENAME);
			// An empty pathname never saves. A null one can still request saving, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(pathname) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Send error broadcast 
				// to inform listeners that playlist was not expanded.
				broadcastError(null, currentPlaylist.id);
				return;
			}

			else {
			
				Resources res = getResources();
	
				// Get resource data
				if (res != null) {

					// The builder takes the current playlist's ID and name, and the lines below
					// copy its artwork, author, description, category and owner. The expanded
					// playlist therefore keeps the same identity plus the resource items.
					expander
						// Use the current playlist's ID.
						= new Playlist.PlaylistBuilder(currentPlaylist.id,
																					currentPlaylist.name);
					if (expander != null) {
						String[] filesArray = res.getStringArray(filesResId),
											titlesArray = res.getStringArray(titlesResId),
											descriptionsArray = res.getStringArray(descriptionsResId),
											fileTypeArray = res.getStringArray(trackTypesResId);

						// Set current playlist information
						expander.artwork = currentPlaylist.artwork;
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expander.category = currentPlaylist.category;
						expander.ownerClassName = currentPlaylist.ownerClassName;

						// Add the resource items and build the playlist
						playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, fileTypeArray).build();
					}
				}
			}

			// The expander is held in a field, so a cancel during addTracks or build is seen here.
			// No playlist becomes current in that case.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Send error broadcast 
				// to inform listeners that playlist was not expanded.
				broadcastError(null, currentPlaylistID);
				
				return;
			}
			
			// Copy the expanded playlist
			// to the current playlist
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Called before currentPlaylist is replaced, so it receives the playlist as it was
				// before expansion.
				AudioService.onPlaylistExpanded(currentPlaylist);
				
				if (playlist != null) {
					currentPlaylist = playlist;

					// Send broadcast
					// Inform listeners that the playlist was expanded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					// Set the default category
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Send the playlist ID.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

					// Broadcast the intent
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saves the new playlist, which is now also currentPlaylist. The status goes from
				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, pathname);
			}

			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Send error broadcast 
				// to inform listeners that playlist was not expanded.
				broadcastError(null, currentPlaylistID);
			}

		}

		// Save playlist to a file
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} // Save playlist
		
		else if (ACTION_CANCEL.equals(action)) {
			// Handled by onStartCommand.
		}
	}
	
	private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
		
		Playlist playlist = null;

		// Stored in the field before loading so that onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
	
		if (loader != null) {
			// now is taken before load, so time spent loading does not count toward the file's
			// age.
			try {
				
				// Current time
				long now = System.currentTimeMillis();

				// Load playlist
				loader.load(this, pathname);
				
				// A cancelled or failed load returns null. Only a failure sets a status here; the
				// caller does the cancellation check.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled()
							|| loader.hasFailed()) {
					return playlist;
				}

				// Get time when playlist was modified and
				// compare with maxAgeMillisecs to determine if it's stale.
				long modified = loader.savedTimeMillis;
				
				// A negative difference between now and the modification
				// time also counts as stale.
				if (maxAgeMillisecs > 0 && 
						(now - modified < 0 || now - modified > maxAgeMillisecs)) {
					
					// Example with the one-day default of 86400000: a file modified 25 hours ago
					// gives now - modified = 90000000, which is more than 86400000, so it is
					// STALE. A maxAgeMillisecs of 0 or less skips the check.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
	
				// Build the playlist
				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException. It must be caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty pathname, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. The loader field is replaced by one wrapping this playlist, so cancel and
	 * onDestroy act on the save.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		
		if (playlist != null && pathname != null && !"".equals(pathname)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				
				loader.save(this, pathname);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				// Set the default category
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, pathname);
				
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Send error broadcast 
		// to inform listeners that playlist was not saved.
		broadcastError(pathname, null);
	}
	
	/**
	 * The field is set first so that broadcasts built right after carry the new status. commit
	 * writes synchronously, so readStatus in other components sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		SharedPreferences settings;

		if ( (settings = getSharedPreferences(PREFS_NAME, 0)) != null) {

			SharedPreferences.Editor editor;
			
			if ( (editor = settings.edit()) != null) {
				
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this. A
	 * null filename or ID is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcastIntent = new Intent();
		// Set action
		broadcastIntent.setAction(BROADCAST_ERROR);
		// Set the default category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Send the playlist ID.
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
