/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send intents whose extras carry a file
 * name, an age limit or four string-array resource ids (createLoadIntent builds the load one), and
 * onHandleIntent dispatches on the action to loadPlaylist, savePlaylist or the inline expand code.
 * The static currentPlaylist is shared by all instances: a successful load or expand replaces it,
 * while expand and save read it, so they need an earlier load or setCurrentPlaylist. Every status
 * change goes through setStatus into SharedPreferences, which lets the static getStatus and isXxx
 * queries read progress from any component. A CANCEL intent is acted on in onStartCommand on the
 * main thread, before it is queued, so it can reach the loader or expander that the worker is
 * using.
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

public class Audio473628_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status passed to setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so for the rest of this
     * instance's life every later load reports CANCELLED_LOADING and every later expand reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * The latest loader, replaced by each load or save; kept in a field so the main thread
     * (cancel, onDestroy) can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives each service instance and the static accessors can reach it; written
     * on the worker thread after a successful load or expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX_AUDIO = 
        "com.dev.app.majd.alkasim.Audio473628.";
    private static final String ACTION_PREFIX = ACTION_PREFIX_AUDIO +
        "PlaylistManager.";
    private static final String EXTRA_PREFIX = 
        "com.dev.app.majd.alkasim.PlaylistManager.";
    private static final String ACTION_CANCEL = 
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = 
        ACTION_PREFIX + "action.LOAD"; 
    private static final String ACTION_SAVE = 
        ACTION_PREFIX + "action.SAVE"; 
    private static final String ACTION_EXPAND = 
        ACTION_PREFIX + "action.EXPAND"; 
    private static final String ACTION_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = 
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
        24 * 60 * 60 * 1000;
    private static final String PREFERENCE_FILE_NAME = 
        "com.dev.app.majd.alkasim.Audio473628.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name() and getStatus reads it back.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    
	public Audio473628_PlaylistManager() {
		super("Audio473628_PlaylistManager");
	}
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	/**
	 * Generate the intent to load a playlist from file.
	 * 
     * @param context A context for the playlist manager.
     * @param filename Name of playlist file.
	 * @return The intent.
	 */
	static Intent  createLoadIntent(Context context, 
	                                String filename)
	{
	    Intent intent = new Intent(ACTION_LOAD, null, context, 
	                               Audio473628_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 makes loadPlaylist accept the saved file however old it is, so this
        // intent never yields STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus, so the answer is there even while no service
	 * instance is running; returns UNKNOWN until a status has been stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper applicationContext) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = 
	        applicationContext.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
	    if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
	        status = PlaylistStatus.valueOf(prefs.
	                                        getString(PLAYLIST_STATUS, 
	                                                  PlaylistStatus.UNKNOWN.
	                                                  name())); 
	    }
	    return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper applicationContext) {
	    PlaylistStatus status = getStatus(applicationContext);
	    return (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Reads the persisted status once and tests it against two states; isExpanding and
     * isSavingOrExpanding work the same way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Set in onCreate because the service's Context is not usable in the constructor; all
        // broadcasts go through this local manager, so only this app's receivers get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, 
	                          int internalFlags, 
	                          int startId)
	{
	    // Runs on the main thread before the intent is queued, so a cancel reaches the job the
	    // worker is running now instead of waiting behind it.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
	            // Stopping the service leads to onDestroy, which again cancels a loader or
	            // expander that is still running.
	            stopSelf();
	        }
	    }

	    // A CANCEL intent is still queued here; onHandleIntent does nothing for it.
	    return super.onStartCommand(intent, internalFlags, startId); // queues 
	                                                   // the intent for onHandleIntent()
	}
	
    /**
     * Shared ERROR broadcast for every failed action; it carries the current status name, so each
     * caller sets the status first, and the file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = 
            getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Returns null unless a fresh playlist was loaded. If the loader is cancelled, no status is set
	 * here and it stays LOADING. A failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
	    Playlist playlist = null;
	    
	    loader = new Playlist.PlaylistLoader();

	    if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the file's age.
                long timeNow = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: limit 86,400,000 and file saved 90,000,000 ms before timeNow gives
                    // timeDiff 90,000,000, over the limit, so STALE; a saved time later than now
                    // gives a negative timeDiff, also STALE unless the limit is 0 or less.
                    long timeDiff = timeNow - loader.savedTimeMillis;
                    if ((maxAgeMillisecs <= 0) || 
                        ((timeDiff >= 0) && (timeDiff <= maxAgeMillisecs))) 
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread before onHandleIntent sends the LOADED
                        // broadcast and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
	    // A missing playlist or an empty or null name gives ERROR_SAVING without touching storage.
	    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
	    } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a cancel can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
	    }
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, 
	 * IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The one-day default applies only when the extra is absent; intents from
	            // createLoadIntent always carry 0.
	            final long maxAgeMillisecs 
	                = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	                                      DEFAULT_MAX_AGE_MILLISECS);
	            setStatus(PlaylistStatus.LOADING);
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            } else {
                    Playlist playlist 
                        = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because a cancel can arrive while it
                    // runs; a cancel wins over any result, so even a loaded playlist is neither
                    // broadcast nor stored in currentPlaylist. The expander test sees an expander
                    // left by an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast playlist loaded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Later EXPAND and SAVE intents work on this playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                                 playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING,
                            // depending on how loadPlaylist ended.
                            broadcast.putExtra(EXTRA_STATUS,status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
	                }
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            // Expansion builds a new playlist from currentPlaylist plus tracks read from four
	            // string-array resources named by the intent.
	            Playlist playlistSource = null;
	            Playlist playlist = null;
	            setStatus(PlaylistStatus.EXPANDING);
                playlistSource = currentPlaylist;
	            if (playlistSource != null) {
    	            final int filesResId 
    	                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            final int titlesResId 
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	            final int descriptionsResId 
    	                = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	            final int trackTypesResId
    	                = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	            // Only an empty name turns saving off here; a null name with the flag set
    	            // still goes on to savePlaylist, which answers it with ERROR_SAVING.
    	            final boolean saveAfterExpanding 
    	                = !"".equals(filename) && 
    	                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	            // A cancel seen before any work is reported at once; the outcome chain below
    	            // then skips it by testing for this status.
    	            if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
    	            } else if (playlistSource != null) {
                        Resources resources = getResources(); 
                        if (resources != null) {
                            // Kept in the field so a cancel arriving while tracks are added can
                            // reach it.
                            expander = new Playlist.PlaylistBuilder(playlistSource.id, 
                                                                     playlistSource.name);
                            if (expander != null) {
                                String files[] 
                                    = resources.getStringArray(filesResId);
                                String titles[] 
                                    = resources.getStringArray(titlesResId);
                                String descriptions[] 
                                    = resources.getStringArray(descriptionsResId);
                                String trackTypes[] 
                                    = resources.getStringArray(trackTypesResId);
                    
                                // The expanded playlist keeps the source's id and name (via the
                                // constructor), these four properties and its owner.
                                expander.category = playlistSource.category;
                                expander.description = playlistSource.description;
                                expander.author = playlistSource.author;
                                expander.artwork = playlistSource.artwork;
                                expander.ownerClassName = playlistSource.ownerClassName;
                    
                                playlist = expander
                                    .addTracks(files, 
                                                   titles,
                                                   descriptions,
                                                   trackTypes)
                                      .build(); 
                            }
                        }
    	            }
                    // Outcomes in order: cancel already reported, cancel during building, success,
                    // or else failure (no Resources or no playlist built) as ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen above.
                    } else if (expander != null && expander.isCancelled()) { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the source playlist, not the expanded one, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistSource);
                        // Replace the source playlist with the expanded one
                        // and broadcast playlist expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                             playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
    	                
                        // Save the expanded playlist, if requested
                        if (saveAfterExpanding) {
                            // The save sets SAVED or ERROR_SAVING, which replaces EXPANDED as the
                            // stored status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistSource.id);
                    }
	            } else {
                    // Reached when nothing was loaded or set as currentPlaylist; the error carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist may then replace SAVING with ERROR_SAVING when the playlist or name
	            // is missing.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(currentPlaylist,
	                         intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Handled via onStartCommand()
	        }
	    }
	}
	
	@Override
	public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a save in progress goes on;
        // with any other status a loader still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                 expander.cancel();
            }
        }

		super.onDestroy();
	}
}
